/*
 * Thin subclass of DaoMaster.OpenHelper that only supplies a public constructor; table creation
 * comes from the inherited onCreate, and onUpgrade is not overridden here.
 */
package com.qualatra.uie.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

/**
 * The app's helper: creates the tables on first open and, unlike DaoMaster.DevOpenHelper, keeps
 * the stored rows on a schema upgrade (UIEApplication rebuilds the tables on a version change).
 */
public class DaoOpenHelper extends DaoMaster.OpenHelper {

    public DaoOpenHelper(Context context, String name, CursorFactory factory) {
        // Passes the name and factory straight through; the schema version is fixed by the parent.
        super(context, name, factory);
    }
}
