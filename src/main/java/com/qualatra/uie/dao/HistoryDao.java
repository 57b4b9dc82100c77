/*
 * Maps History objects to the HISTORY table for the greenDAO base class. The Properties ordinals,
 * the column order in createTable, the bind parameter indices and the cursor offsets all follow
 * the same sequence, so a column added or moved must change all four together. The key is an
 * auto-assigned Long: insert leaves it unbound when null, and updateKeyAfterInsert copies the new
 * row id back into the entity. The key column is separate from the id and must be non-null and
 * unique.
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
 * DAO for table "HISTORY".
*/
public class HistoryDao extends AbstractDao<History, Long> {

    public static final String TABLENAME = "HISTORY";

    /**
     * Properties of entity History.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The primary key maps to column _id, not ID; each ordinal equals the cursor offset used
         * in readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Key = new Property(1, String.class, "key", false, "KEY");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property PoiId = new Property(3, long.class, "poiId", false, "POI_ID");
        public final static Property DisplayPosX = new Property(4, int.class, "displayPosX", false, "DISPLAY_POS_X");
        public final static Property DisplayPosY = new Property(5, int.class, "displayPosY", false, "DISPLAY_POS_Y");
        public final static Property PosX = new Property(6, int.class, "posX", false, "POS_X");
        public final static Property PosY = new Property(7, int.class, "posY", false, "POS_Y");
        public final static Property Address = new Property(8, String.class, "address", false, "ADDRESS");
    }


    public HistoryDao(DaoConfig config) {
        super(config);
    }
    
    public HistoryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT makes SQLite never hand out an id used before, even after rows are
        // deleted; UNIQUE on KEY makes a plain insert of an existing key fail with a constraint
        // error.
        db.execSQL("CREATE TABLE " + constraint + "\"HISTORY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"KEY\" TEXT NOT NULL UNIQUE ," + // 1: key
                "\"NAME\" TEXT ," + // 2: name
                "\"POI_ID\" INTEGER NOT NULL ," + // 3: poiId
                "\"DISPLAY_POS_X\" INTEGER NOT NULL ," + // 4: displayPosX
                "\"DISPLAY_POS_Y\" INTEGER NOT NULL ," + // 5: displayPosY
                "\"POS_X\" INTEGER NOT NULL ," + // 6: posX
                "\"POS_Y\" INTEGER NOT NULL ," + // 7: posY
                "\"ADDRESS\" TEXT );"); // 8: address
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"HISTORY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, History entity) {
        // Clears values left from the previous entity, since unbound parameters must read as NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id leaves parameter 1 NULL, so SQLite assigns the next id; a non-null id
            // inserts or updates that exact row.
            stmt.bindLong(1, id);
        }
        // Bound without a null check, unlike name and address, matching the NOT NULL column; a
        // null key cannot be stored.
        stmt.bindString(2, entity.getKey());

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
        // Parameter index is the Property ordinal plus one: poiId has ordinal 3 and is bound at 4.
        stmt.bindLong(4, entity.getPoiId());
        // The int coordinates widen to long for binding and fit back into int when read with
        // getInt.
        stmt.bindLong(5, entity.getDisplayPosX());
        stmt.bindLong(6, entity.getDisplayPosY());
        stmt.bindLong(7, entity.getPosX());
        stmt.bindLong(8, entity.getPosY());

        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(9, address);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, History entity) {
        // Same binding as the DatabaseStatement overload for a raw SQLiteStatement; both must be
        // changed together.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getKey());

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
        stmt.bindLong(4, entity.getPoiId());
        stmt.bindLong(5, entity.getDisplayPosX());
        stmt.bindLong(6, entity.getDisplayPosY());
        stmt.bindLong(7, entity.getPosX());
        stmt.bindLong(8, entity.getPosY());

        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(9, address);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset shifts all reads when the entity's columns do not start at column 0; with offset
        // 4 the id is read from column 4 and the address from column 12.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public History readEntity(Cursor cursor, int offset) {
        History entity = new History( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // key
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.getLong(offset + 3), // poiId
            cursor.getInt(offset + 4), // displayPosX
            cursor.getInt(offset + 5), // displayPosY
            cursor.getInt(offset + 6), // posX
            cursor.getInt(offset + 7), // posY
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // address
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, History entity, int offset) {
        // Refreshes an existing object in place, column for column as the constructor call above
        // does.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setKey(cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPoiId(cursor.getLong(offset + 3));
        entity.setDisplayPosX(cursor.getInt(offset + 4));
        entity.setDisplayPosY(cursor.getInt(offset + 5));
        entity.setPosX(cursor.getInt(offset + 6));
        entity.setPosY(cursor.getInt(offset + 7));
        entity.setAddress(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(History entity, long rowId) {
        // The INTEGER PRIMARY KEY is the rowid, so the insert's row id is the new key; an insert
        // returning 7 sets id to 7.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(History entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(History entity) {
        // Dereferences the entity with no null check; false means the entity has no id and counts
        // as not yet stored.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Rows may be updated in place through this DAO.
        return true;
    }
    
}
