/*
 * Checks the greenDAO entity tables against an SQLite file named UIE: replacing rows by key,
 * ordering, deleting by entity value, and dropping and recreating every table. setUp opens the
 * database once through DaoOpenHelper and keeps one DaoMaster. Most reads go through a new
 * session, so the values come from the database rather than from an entity the writing session
 * already holds.
 */
package com.qualatra.uie.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.greenrobot.greendao.database.Database;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The tables on SQLite, opened the way FavoriteController.setupDatabase does. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DaoTest {

    private Application app;
    private DaoMaster daoMaster;
    private DaoSession session;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The writable database is opened once here and is shared by every session the tests
        // create from daoMaster.
        SQLiteDatabase db = new DaoOpenHelper(app, "UIE", null).getWritableDatabase();
        daoMaster = new DaoMaster(db);
        session = daoMaster.newSession();
    }

    @Test
    public void favoriteIsStoredOncePerKeyAndReadBack() {
        // Both rows use the key "Park116393990", so the second insertOrReplace overwrites the
        // first. The table ends with one row holding "Road 2" and the other fields unchanged.
        session.getFavoriteDao().insertOrReplace(new Favorite("Park116393990", "Park", 7L, 1, 2, 11639, 3990, "Road 1"));
        session.getFavoriteDao().insertOrReplace(new Favorite("Park116393990", "Park", 7L, 1, 2, 11639, 3990, "Road 2"));

        // A new session does not hold the entities written through session, so these getters read
        // the row as stored.
        List<Favorite> list = daoMaster.newSession().getFavoriteDao().queryBuilder().build().list();
        assertEquals(1, list.size());
        Favorite f = list.get(0);
        assertEquals("Road 2", f.getAddress());
        assertEquals(7L, f.getPoiId());
        assertEquals(2, f.getDisplayPosY());
        assertEquals(3990, f.getPosY());
    }

    @Test
    public void historyKeepsOneRowPerPlaceNewestFirst() {
        HistoryDao dao = session.getHistoryDao();
        dao.insertOrReplace(history("A"));
        dao.insertOrReplace(history("B"));
        // The second "A" replaces the first by its key. The assertions below expect it back first
        // under a descending Id, so the replacing row must carry the highest id.
        dao.insertOrReplace(history("A"));

        List<History> list = daoMaster.newSession().getHistoryDao().queryBuilder()
                .orderDesc(HistoryDao.Properties.Id).limit(10).build().list();
        assertEquals(2, list.size());
        assertEquals("A", list.get(0).getName());
        assertEquals("B", list.get(1).getName());
    }

    @Test
    public void homeIsFoundByPoiIdAndKeywordsAndDownloadsAreDeletedByValue() {
        Home home = new Home();
        home.setId(42L);
        home.setName("Home");
        home.setPosX(11639750);
        session.getHomeDao().insertOrReplace(home);
        assertEquals(1, session.getHomeDao().queryBuilder().where(HomeDao.Properties.Id.eq(42L)).build().list().size());
        assertEquals(11639750, daoMaster.newSession().getHomeDao().queryBuilder().build().list().get(0).getPosX());

        Keyword keyword = new Keyword();
        keyword.setKeyword("hotel");
        session.getKeywordDao().insertOrReplace(keyword);
        // A new Keyword with the same text deletes the stored one, so the keyword text acts as the
        // row's identity.
        session.getKeywordDao().delete(new Keyword("hotel"));
        assertEquals(0, session.getKeywordDao().count());

        session.getDownloadDao().insertOrReplace(new Download("cn.base"));
        session.getDownloadDao().insertOrReplace(new Download("cn.cmr"));
        // Deleting by a fresh Download("cn.base") removes only that row, and "cn.cmr" stays
        // findable by its Id.
        session.getDownloadDao().delete(new Download("cn.base"));
        assertFalse(session.getDownloadDao().queryBuilder().where(DownloadDao.Properties.Id.eq("cn.cmr")).build().list().isEmpty());
        assertEquals(1, session.getDownloadDao().count());
    }

    /** UIEApplication.rebuildDB on a version change. */
    @Test
    public void rebuildEmptiesEveryTable() {
        session.getMusickeywordDao().insertOrReplace(new Musickeyword("song"));
        session.getCompanyDao().insertOrReplace(new Company(1L, "Office", 1, 2, 3, 4, "Street"));

        // This is a second helper on the same file name. dropAllTables with true skips tables that
        // do not exist, and createAllTables with false creates them without an existence check.
        Database db = new DaoMaster.DevOpenHelper(app, "UIE", null).getWritableDb();
        DaoMaster.dropAllTables(db, true);
        DaoMaster.createAllTables(db, false);

        // The earlier DaoMaster still points at the same file, so a new session from it sees the
        // emptied tables.
        DaoSession fresh = daoMaster.newSession();
        assertEquals(0, fresh.getMusickeywordDao().count());
        assertEquals(0, fresh.getCompanyDao().count());
        assertTrue(fresh.getFavoriteDao().queryBuilder().build().list().isEmpty());
    }

    private static History history(String name) {
        History h = new History();
        // String concatenation runs left to right, so the key for "A" is "A12", not "A3". Keys
        // therefore differ only by name.
        h.setKey(name + 1 + 2);
        h.setName(name);
        h.setPosX(1);
        h.setPosY(2);
        return h;
    }
}
