/*
 * Maps Company objects to the COMPANY table through greenDAO's base class. Properties gives each
 * column an ordinal, and every read and bind method uses the same order: id, name, the four
 * coordinates, address. Writes clear and rebind a statement; reads take columns from a cursor
 * starting at an offset. Insertion hands the new row id back to the entity.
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
 * DAO for table "COMPANY".
*/
public class CompanyDao extends AbstractDao<Company, Long> {

    public static final String TABLENAME = "COMPANY";

    /**
     * Properties of entity Company.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The ordinal is the cursor column index relative to the offset; the bind index is one
         * more. Id is the primary key, stored in _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property DisplayPosX = new Property(2, long.class, "displayPosX", false, "DISPLAY_POS_X");
        public final static Property DisplayPosY = new Property(3, long.class, "displayPosY", false, "DISPLAY_POS_Y");
        public final static Property PosX = new Property(4, long.class, "posX", false, "POS_X");
        public final static Property PosY = new Property(5, long.class, "posY", false, "POS_Y");
        public final static Property Address = new Property(6, String.class, "address", false, "ADDRESS");
    }


    public CompanyDao(DaoConfig config) {
        super(config);
    }
    
    public CompanyDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The coordinate columns are NOT NULL to match the primitive fields, and declaring _id as
        // INTEGER PRIMARY KEY makes it SQLite's row id.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"COMPANY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"NAME\" TEXT ," + // 1: name
                "\"DISPLAY_POS_X\" INTEGER NOT NULL ," + // 2: displayPosX
                "\"DISPLAY_POS_Y\" INTEGER NOT NULL ," + // 3: displayPosY
                "\"POS_X\" INTEGER NOT NULL ," + // 4: posX
                "\"POS_Y\" INTEGER NOT NULL ," + // 5: posY
                "\"ADDRESS\" TEXT );"); // 6: address
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"COMPANY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Company entity) {
        // Clearing first leaves a null field bound as SQL NULL instead of keeping a value from an
        // earlier entity, since a statement may be reused.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id binds NULL, so SQLite assigns the next row id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
        stmt.bindLong(3, entity.getDisplayPosX());
        stmt.bindLong(4, entity.getDisplayPosY());
        stmt.bindLong(5, entity.getPosX());
        stmt.bindLong(6, entity.getPosY());

        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(7, address);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Company entity) {
        // Same bindings for the platform statement type; both overloads must change together with
        // the column list.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
        stmt.bindLong(3, entity.getDisplayPosX());
        stmt.bindLong(4, entity.getDisplayPosY());
        stmt.bindLong(5, entity.getPosX());
        stmt.bindLong(6, entity.getPosY());

        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(7, address);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the entity's block, or null when that column is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Company readEntity(Cursor cursor, int offset) {
        // The offset lets the entity's columns start anywhere in a wider row; nullable columns are
        // checked with isNull, while the NOT NULL ones are read directly.
        Company entity = new Company( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.getLong(offset + 2), // displayPosX
            cursor.getLong(offset + 3), // displayPosY
            cursor.getLong(offset + 4), // posX
            cursor.getLong(offset + 5), // posY
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // address
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Company entity, int offset) {
        // Refreshes an existing object in place, overwriting every field from the row.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDisplayPosX(cursor.getLong(offset + 2));
        entity.setDisplayPosY(cursor.getLong(offset + 3));
        entity.setPosX(cursor.getLong(offset + 4));
        entity.setPosY(cursor.getLong(offset + 5));
        entity.setAddress(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(Company entity, long rowId) {
        // rowId is the new row's id, which equals _id for an INTEGER PRIMARY KEY, so the entity
        // now holds its key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Company entity) {
        // A null entity yields a null key instead of failing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(Company entity) {
        // A null id means the entity has not been stored.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // True because Company has setters, which the in-place readEntity needs.
        return true;
    }
    
}
