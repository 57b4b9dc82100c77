/*
 * Round-trips an int, a string and a boolean through ShareUtil on Robolectric's application, whose
 * preferences start empty in each test. It checks that the default is returned only for a key that
 * was never saved.
 */
package com.qualatra.uie.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShareUtilTest {

    @Test
    public void settingsComeBackAndDefaultsFillTheRest() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(ShareUtil.contains(app, "versionCodeForCheck"));
        // Nothing has been saved yet, so the default -1 comes back.
        assertEquals(-1, ShareUtil.getInt("versionCodeForCheck", -1, app));

        ShareUtil.saveInt("versionCodeForCheck", 3, app);
        ShareUtil.saveString("shared_gps_cityname", "上海市", app);
        ShareUtil.saveBoolean("params_is_show_disclaimer", false, app);

        assertTrue(ShareUtil.contains(app, "versionCodeForCheck"));
        assertEquals(3, ShareUtil.getInt("versionCodeForCheck", -1, app));
        assertEquals("上海市", ShareUtil.getString("shared_gps_cityname", "北京市", app));
        // A saved false wins over the default true.
        assertFalse(ShareUtil.getBoolean("params_is_show_disclaimer", true, app));
        // params_setting_map_sv was never saved, so its default true is returned.
        assertTrue(ShareUtil.getBoolean("params_setting_map_sv", true, app));
    }
}
