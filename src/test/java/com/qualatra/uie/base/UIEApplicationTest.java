/*
 * Tests the start-up work of the application class that Robolectric creates from the manifest:
 * installing the crash handler, storing the app's version code in shared preferences, and emptying
 * the database tables when the stored version differs. The tests read that state straight from the
 * handler, the preferences and the SQLite file, and they call onCreate again by hand to repeat
 * start-up.
 */
package com.qualatra.uie.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.qualatra.uie.dao.DaoMaster;
import com.qualatra.uie.dao.DaoOpenHelper;
import com.qualatra.uie.dao.Keyword;
import com.qualatra.uie.tools.CrashHandler;
import com.qualatra.uie.tools.FileUtil;
import com.qualatra.uie.tools.PackageUtils;
import com.qualatra.uie.tools.ShareUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs with the manifest's application, UIEApplication, and its launchInstallCheck meta-data. */
@RunWith(RobolectricTestRunner.class)
public class UIEApplicationTest {

    /**
     * This is the preference key under which start-up keeps the version code it last saw. The
     * tests read and overwrite it to steer what onCreate does.
     */
    private static final String VERSION_CODE = "versionCodeForCheck";

    @Test
    public void startInstallsTheCrashHandlerThatLogsCrashesAndRemembersTheVersion() throws Exception {
        UIEApplication app = (UIEApplication) RuntimeEnvironment.getApplication();
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        assertEquals(PackageUtils.getVersionCode(app), ShareUtil.getInt(VERSION_CODE, -1, app));

        // The handler is called directly and returns to the test. After that, the file at
        // LOG_SAVE_PATH must contain the exception's class and message.
        CrashHandler.getInstance().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        String log = new String(Files.readAllBytes(new File(FileUtil.LOG_SAVE_PATH).toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("IllegalStateException: boom"));
    }

    @Test
    public void aVersionChangeRebuildsTheTablesAndTheSameVersionKeepsThem() {
        UIEApplication app = (UIEApplication) RuntimeEnvironment.getApplication();
        SQLiteDatabase db = new DaoOpenHelper(app, "UIE", null).getWritableDatabase();
        int versionCode = PackageUtils.getVersionCode(app);

        new DaoMaster(db).newSession().getKeywordDao().insertOrReplace(new Keyword("hotel"));
        // The stored version still matches, so this second onCreate keeps the keyword row.
        app.onCreate();
        assertEquals(1, new DaoMaster(db).newSession().getKeywordDao().count());

        // Storing a different version makes the next onCreate see a change. It then empties the
        // table and writes the real version code back.
        ShareUtil.saveInt(VERSION_CODE, versionCode + 1, app);
        app.onCreate();
        assertEquals(0, new DaoMaster(db).newSession().getKeywordDao().count());
        assertEquals(versionCode, ShareUtil.getInt(VERSION_CODE, -1, app));
    }
}
