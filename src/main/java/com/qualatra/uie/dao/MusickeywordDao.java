/*
 * greenDAO DAO that stores Musickeyword entities in the single-column MUSICKEYWORD table, whose
 * only column is the string primary key. Unlike FavoriteDao, it tolerates a null key. bindValues
 * leaves the parameter unbound, the readers map SQL NULL to null, and hasKey reports whether the
 * key is set.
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
 * DAO for table "MUSICKEYWORD".
*/
public class MusickeywordDao extends AbstractDao<Musickeyword, String> {

    public static final String TABLENAME = "MUSICKEYWORD";

    /**
     * Properties of entity Musickeyword.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 and marked as the primary key; the field and column names both follow the
         * entity's Musickeyword field.
         */
        public final static Property Musickeyword = new Property(0, String.class, "Musickeyword", true, "MUSICKEYWORD");
    }


    public MusickeywordDao(DaoConfig config) {
        super(config);
    }
    
    public MusickeywordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, creating an existing table is a no-op.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"MUSICKEYWORD\" (" + //
                "\"MUSICKEYWORD\" TEXT PRIMARY KEY NOT NULL );"); // 0: Musickeyword
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MUSICKEYWORD\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Musickeyword entity) {
        stmt.clearBindings();
 
        // A null keyword leaves position 1 unbound after clearBindings, so SQLite sees NULL and
        // the NOT NULL primary key rejects the row.
        String Musickeyword = entity.getMusickeyword();
        if (Musickeyword != null) {
            stmt.bindString(1, Musickeyword);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Musickeyword entity) {
        stmt.clearBindings();
 
        String Musickeyword = entity.getMusickeyword();
        if (Musickeyword != null) {
            stmt.bindString(1, Musickeyword);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // Checks isNull first so a NULL column yields null rather than being read as a string.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Musickeyword readEntity(Cursor cursor, int offset) {
        Musickeyword entity = new Musickeyword( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0) // Musickeyword
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Musickeyword entity, int offset) {
        entity.setMusickeyword(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
     }
    
    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(Musickeyword entity, long rowId) {
        // The keyword itself is the key, so the SQLite rowId is ignored.
        return entity.getMusickeyword();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(Musickeyword entity) {
        if(entity != null) {
            return entity.getMusickeyword();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(Musickeyword entity) {
        // Example: an entity built with the no-argument constructor has a null keyword, so this
        // returns false.
        return entity.getMusickeyword() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
