/*
 * Maps Keyword objects to the one-column KEYWORD table for the greenDAO base class. The stored
 * text is itself the primary key, so each distinct keyword can occur only once and a row is found
 * by its text. The static table methods serve DaoMaster's create and drop passes, and the bind and
 * read methods convert between the entity and column 0. Because the key is text, it is never taken
 * from the SQLite row id.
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
 * DAO for table "KEYWORD".
*/
public class KeywordDao extends AbstractDao<Keyword, String> {

    public static final String TABLENAME = "KEYWORD";

    /**
     * Properties of entity Keyword.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 is the cursor offset and, plus one, the bind index; true marks the column as
         * the primary key.
         */
        public final static Property Keyword = new Property(0, String.class, "keyword", true, "KEYWORD");
    }


    public KeywordDao(DaoConfig config) {
        super(config);
    }
    
    public KeywordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The keyword is the primary key, so a plain insert of a keyword already stored fails with
        // a constraint error.
        db.execSQL("CREATE TABLE " + constraint + "\"KEYWORD\" (" + //
                "\"KEYWORD\" TEXT PRIMARY KEY );"); // 0: keyword
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"KEYWORD\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Keyword entity) {
        // Clears the previous entity's value so a null keyword reads as NULL rather than the old
        // text.
        stmt.clearBindings();

        String keyword = entity.getKeyword();
        if (keyword != null) {
            stmt.bindString(1, keyword);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Keyword entity) {
        stmt.clearBindings();

        String keyword = entity.getKeyword();
        if (keyword != null) {
            stmt.bindString(1, keyword);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // offset is where the entity's single column sits in the cursor; for offset 0 that is
        // column 0.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Keyword readEntity(Cursor cursor, int offset) {
        Keyword entity = new Keyword( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0) // keyword
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Keyword entity, int offset) {
        // Refreshes an existing object in place with the text from the same column readEntity
        // uses.
        entity.setKeyword(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
     }
    
    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(Keyword entity, long rowId) {
        // The row id is ignored because a TEXT primary key is not the rowid; the key is the text
        // the caller set.
        return entity.getKeyword();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(Keyword entity) {
        if(entity != null) {
            // Returns null for a null entity rather than throwing, unlike hasKey.
            return entity.getKeyword();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(Keyword entity) {
        // Dereferences the entity without a null check; a null keyword means it has no key.
        return entity.getKeyword() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Rows may be updated in place through this DAO.
        return true;
    }
    
}
