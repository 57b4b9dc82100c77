/*
 * Maps Download objects to the one-column DOWNLOAD table for the greenDAO base class. The static
 * table methods serve DaoMaster's create and drop passes, while the bind and read methods convert
 * between an entity and statement parameters or cursor columns. The key is the String id itself,
 * so it is never derived from the SQLite row id. The base class calls these overrides during
 * insert, update, load and identity-scope lookups.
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
 * DAO for table "DOWNLOAD".
*/
public class DownloadDao extends AbstractDao<Download, String> {

    public static final String TABLENAME = "DOWNLOAD";

    /**
     * Properties of entity Download.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 is both the cursor offset and, plus one, the statement parameter index; true
         * marks it as the primary key.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
    }


    public DownloadDao(DaoConfig config) {
        super(config);
    }
    
    public DownloadDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // An empty prefix gives a plain CREATE TABLE, which fails if the table exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DOWNLOAD\" (" + //
                "\"ID\" TEXT PRIMARY KEY );"); // 0: id
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DOWNLOAD\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Download entity) {
        // Statements are reused across entities, so clearing first stops a previous entity's id
        // from staying bound when this one has none.
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            // A null id leaves parameter 1 unbound, which SQLite treats as NULL.
            stmt.bindString(1, id);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Download entity) {
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor; for offset 0 the id is read
        // from column 0.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Download readEntity(Cursor cursor, int offset) {
        Download entity = new Download( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0) // id
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Download entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
     }
    
    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(Download entity, long rowId) {
        // The row id is ignored because a TEXT primary key is not the rowid, so the key stays
        // whatever the caller set before insert.
        return entity.getId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(Download entity) {
        if(entity != null) {
            // Returns null for a null entity rather than throwing, unlike hasKey below.
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(Download entity) {
        // Dereferences the entity with no null check, so a null argument throws
        // NullPointerException.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
