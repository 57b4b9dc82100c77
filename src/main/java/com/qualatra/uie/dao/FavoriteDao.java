/*
 * greenDAO DAO that maps Favorite entities to the FAVORITE table, keyed by a string KEY column.
 * Properties gives each column an ordinal, and the same order is used by createTable, by the
 * 1-based positions in bindValues and by the 0-based cursor offsets in readEntity. All four must
 * change together. Every column is NOT NULL, and the binders and readers assume non-null values
 * throughout.
 */
package com.qualatra.uie.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "FAVORITE".
*/
public class FavoriteDao extends AbstractDao<Favorite, String> {

    public static final String TABLENAME = "FAVORITE";

    /**
     * Properties of entity Favorite.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Property arguments are ordinal, Java type, field name, primary-key flag and column name;
         * only Key is marked as the primary key.
         */
        public final static Property Key = new Property(0, String.class, "key", true, "KEY");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property PoiId = new Property(2, long.class, "poiId", false, "POI_ID");
        public final static Property DisplayPosX = new Property(3, int.class, "displayPosX", false, "DISPLAY_POS_X");
        public final static Property DisplayPosY = new Property(4, int.class, "displayPosY", false, "DISPLAY_POS_Y");
        public final static Property PosX = new Property(5, int.class, "posX", false, "POS_X");
        public final static Property PosY = new Property(6, int.class, "posY", false, "POS_Y");
        public final static Property Address = new Property(7, String.class, "address", false, "ADDRESS");
    }


    public FavoriteDao(DaoConfig config) {
        super(config);
    }
    
    public FavoriteDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, creating an existing table is a no-op instead of an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // bindValues calls bindString with no null checks, matching these NOT NULL columns. As a
        // result, a Favorite with a null key, name or address cannot be saved.
        db.execSQL("CREATE TABLE " + constraint + "\"FAVORITE\" (" + //
                "\"KEY\" TEXT PRIMARY KEY NOT NULL ," + // 0: key
                "\"NAME\" TEXT NOT NULL ," + // 1: name
                "\"POI_ID\" INTEGER NOT NULL ," + // 2: poiId
                "\"DISPLAY_POS_X\" INTEGER NOT NULL ," + // 3: displayPosX
                "\"DISPLAY_POS_Y\" INTEGER NOT NULL ," + // 4: displayPosY
                "\"POS_X\" INTEGER NOT NULL ," + // 5: posX
                "\"POS_Y\" INTEGER NOT NULL ," + // 6: posY
                "\"ADDRESS\" TEXT NOT NULL );"); // 7: address
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"FAVORITE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Favorite entity) {
        // clearBindings removes values left from the previous entity on a reused statement.
        // Positions are 1-based, so the column with ordinal n binds at n+1; for example, poiId
        // with ordinal 2 binds at 3.
        stmt.clearBindings();
        stmt.bindString(1, entity.getKey());
        stmt.bindString(2, entity.getName());
        // poiId is a long and the four position fields are ints, and all of them go through
        // bindLong into INTEGER columns.
        stmt.bindLong(3, entity.getPoiId());
        stmt.bindLong(4, entity.getDisplayPosX());
        stmt.bindLong(5, entity.getDisplayPosY());
        stmt.bindLong(6, entity.getPosX());
        stmt.bindLong(7, entity.getPosY());
        stmt.bindString(8, entity.getAddress());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Favorite entity) {
        stmt.clearBindings();
        stmt.bindString(1, entity.getKey());
        stmt.bindString(2, entity.getName());
        stmt.bindLong(3, entity.getPoiId());
        stmt.bindLong(4, entity.getDisplayPosX());
        stmt.bindLong(5, entity.getDisplayPosY());
        stmt.bindLong(6, entity.getPosX());
        stmt.bindLong(7, entity.getPosY());
        stmt.bindString(8, entity.getAddress());
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row, and KEY is the first of
        // them.
        return cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Favorite readEntity(Cursor cursor, int offset) {
        // Example: with offset 0, column 2 is read by getLong into poiId and column 7 into
        // address. There are no isNull checks, matching the NOT NULL schema.
        Favorite entity = new Favorite( //
            cursor.getString(offset + 0), // key
            cursor.getString(offset + 1), // name
            cursor.getLong(offset + 2), // poiId
            cursor.getInt(offset + 3), // displayPosX
            cursor.getInt(offset + 4), // displayPosY
            cursor.getInt(offset + 5), // posX
            cursor.getInt(offset + 6), // posY
            cursor.getString(offset + 7) // address
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Favorite entity, int offset) {
        // Refills an existing object in place, using the same column offsets as the
        // constructor-based overload above.
        entity.setKey(cursor.getString(offset + 0));
        entity.setName(cursor.getString(offset + 1));
        entity.setPoiId(cursor.getLong(offset + 2));
        entity.setDisplayPosX(cursor.getInt(offset + 3));
        entity.setDisplayPosY(cursor.getInt(offset + 4));
        entity.setPosX(cursor.getInt(offset + 5));
        entity.setPosY(cursor.getInt(offset + 6));
        entity.setAddress(cursor.getString(offset + 7));
     }
    
    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(Favorite entity, long rowId) {
        // The key is the string the caller set, so the SQLite rowId is ignored and the entity's
        // own key is returned.
        return entity.getKey();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(Favorite entity) {
        if(entity != null) {
            return entity.getKey();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(Favorite entity) {
        // Always throws, since the key column is declared NOT NULL.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
