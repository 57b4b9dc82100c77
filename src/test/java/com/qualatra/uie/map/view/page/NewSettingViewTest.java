/*
 * Drives the map activity's settings through real taps on views by id, checking after each one
 * both the value SettingController holds and what the renderer or a view shows for it. The first
 * test turns each option once on the toolbar settings page, then goes into about and disclaimer
 * and back out through both. The second test sets the JVM to UTC and centres the map where it is
 * local midnight now. The third test opens the navigation page with viewChange(19) and repeats the
 * toggles on its quick-settings panel.
 */
package com.qualatra.uie.map.view.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.view.View;
import android.widget.TextView;

import com.qualatra.uie.R;
import com.qualatra.uie.StartApp;
import com.qualatra.uie.map.controller.SettingController;
import com.qualatra.uie.map.ui.MapActivity;

import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The settings page from the toolbar, the quick settings of the navigation page, about and disclaimer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewSettingViewTest {

    /**
     * The cast throws if the id names a view that is not a TextView.
     */
    private static String text(MapActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsPageChangesAndStoresTheSettingsAndOpensAboutAndDisclaimer() throws IOException {
        MapActivity activity = StartApp.start();
        SettingController settings = activity.settingController;
        // performClick runs the listener at once, so pageStauts and visibility can be asserted
        // straight after the tap. Idling the main looper is needed only before a screenshot, so
        // that posted layout and drawing work has run.
        activity.findViewById(R.id.tools_setting_ll).performClick();
        assertEquals(15, activity.pageStauts);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setting_ll).getVisibility());
        ShadowLooper.idleMainLooper();
        StartApp.saveScreen(activity, "settings");

        // One tap from the starting mode gives night, and the renderer's style class changes with
        // it.
        activity.findViewById(R.id.setting_day_night_mode_ll).performClick();
        assertEquals(SettingController.PARAMS_SETTING_MODE_NIGHT, settings.getDayNightMode());
        assertEquals("night", activity.mRenderer.getStyleClass());
        assertEquals(activity.getString(R.string.setting_night_mode), text(activity, R.id.setting_day_night_mode_tv));

        activity.findViewById(R.id.setting_north_mode_tv).performClick();
        assertEquals(SettingController.PARAMS_SETTING_MODE_2D, settings.getNorth2DMode());
        assertEquals(activity.getString(R.string.two_d), text(activity, R.id.setting_north_mode_tv));

        // safe, the default, goes round to concise
        activity.findViewById(R.id.setting_report_mode_tv).performClick();
        assertEquals(SettingController.PARAMS_SETTING_MODE_CONCISE, settings.getNaviReportMode());
        assertEquals(activity.getString(R.string.report_concise), text(activity, R.id.setting_report_mode_tv));

        // One tap turns TMC on and another turns the scale view off, so TMC starts off and the
        // scale view starts on.
        activity.findViewById(R.id.setting_map_tmc_sv).performClick();
        assertTrue(settings.getMapTmc());
        assertTrue(activity.mRenderer.isTmcEnabled());
        activity.findViewById(R.id.setting_map_sv_sv).performClick();
        assertFalse(settings.getMapSvVisibility());
        assertEquals(View.GONE, activity.scale_view.getVisibility());

        // The pages stack from 15 to 25 to 26, and the two return taps unwind them in reverse
        // order back to 15.
        activity.findViewById(R.id.setting_about_rl).performClick();
        assertEquals(25, activity.pageStauts);
        assertEquals("版本号：1.0", text(activity, R.id.about_version_name_tv));
        activity.findViewById(R.id.about_disclaimer_tv).performClick();
        assertEquals(26, activity.pageStauts);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.disclaimer_ll).getVisibility());
        ShadowLooper.idleMainLooper();
        StartApp.saveScreen(activity, "disclaimer");
        activity.findViewById(R.id.return_disclaimer_ll).performClick();
        activity.findViewById(R.id.return_about_ll).performClick();
        assertEquals(15, activity.pageStauts);
    }

    @Test
    public void automaticDayNightShowsNightWhereItIsNightWhateverTheMachinesZone() {
        // setDefault changes the zone for the whole JVM, so the old zone is restored in finally
        // for later tests.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            MapActivity activity = StartApp.start();
            // the map on the equator, on the meridian where it is midnight now
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // Local solar midnight lies 15 degrees west per UTC hour: at 06:30 UTC lon is -15 *
            // 6.5 = -97.5, and at 20:00 UTC it is -300, which the next line wraps to 60.
            double lon = -15 * (utc.get(Calendar.HOUR_OF_DAY) + utc.get(Calendar.MINUTE) / 60.0);
            // Degrees are scaled by 100000, so -97.5 becomes x = -9750000, with latitude 0.
            activity.mMapView.setMapCenter(new Point((int) ((lon < -180 ? lon + 360 : lon) * 100000), 0));
            activity.findViewById(R.id.tools_setting_ll).performClick();
            activity.findViewById(R.id.setting_day_night_mode_ll).performClick(); // night
            activity.findViewById(R.id.setting_day_night_mode_ll).performClick(); // automatic
            // Two taps are needed because the mode goes through night before automatic; night here
            // must come from the map's position, not from the UTC default zone.
            assertEquals(SettingController.PARAMS_SETTING_MODE_AUTO, activity.settingController.getDayNightMode());
            assertEquals("night", activity.mRenderer.getStyleClass());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void quickSettingsOfTheNavigationPageChangeAndStoreTheSettings() throws IOException {
        MapActivity activity = StartApp.start();
        SettingController settings = activity.settingController;
        activity.viewChange(19);
        activity.findViewById(R.id.naving_bottom_setting).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nav_fast_setting_ll).getVisibility());
        ShadowLooper.idleMainLooper();
        StartApp.saveScreen(activity, "naving-quick");

        // The quick panel writes to the same SettingController, and each option again flips with
        // one tap.
        activity.findViewById(R.id.fast_setting_north_mode_tv).performClick();
        assertEquals(SettingController.PARAMS_SETTING_MODE_2D, settings.getNorth2DMode());
        assertEquals(activity.getString(R.string.two_d), text(activity, R.id.fast_setting_north_mode_tv));
        activity.findViewById(R.id.fast_setting_report_mode_tv).performClick();
        assertEquals(SettingController.PARAMS_SETTING_MODE_CONCISE, settings.getNaviReportMode());
        activity.findViewById(R.id.fast_setting_map_tmc_sv).performClick();
        assertTrue(settings.getMapTmc());
        assertTrue(activity.mRenderer.isTmcEnabled());
    }
}
