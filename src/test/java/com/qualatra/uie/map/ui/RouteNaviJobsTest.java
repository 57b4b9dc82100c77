/*
 * Drives route planning and guidance through the phone screen's own buttons and dialogs. Time
 * moves by advancing the main looper's clock instead of waiting. planRoute is the shared start: it
 * opens the route page, sets an end, picks a route rule and the avoid-highway option, plans, and
 * returns the activity on the route choice page. The guidance tests wrap their work in withVoice,
 * which puts a library file where TTS looks and counts audio bytes, and they use awaitPrompt to
 * wait for one spoken prompt. Real navigation is fed GPS fixes through fix, while simulation lets
 * the clock move the car.
 */
package com.qualatra.uie.map.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ellaza.mapdal.PoiFavorite;
import com.ellaza.navi.NaviSession;
import com.ellaza.navi.RouteBase;
import com.qualatra.uie.R;
import com.qualatra.uie.StartApp;
import com.qualatra.uie.base.AppConfig;
import com.qualatra.uie.tools.AppInfo.AppInfoUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Route planning, the route choice and detail pages, guidance on the turn-by-turn page and its exit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RouteNaviJobsTest {
    /**
     * Coordinates are degrees times 100000. fix divides by 100000.0, so this point is longitude
     * 116.455, latitude 39.937.
     */
    private static final Point SANLITUN = new Point(11645500, 3993700);

    /**
     * Advances the main looper's clock by the given seconds and runs every task that falls due on
     * the way.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }

    /**
     * performClick returns true only when the view has a click listener, so an unwired button
     * fails here; the idle then runs whatever the click posted.
     */
    private static void click(MapActivity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** From the toolbar to the route page, the route type dialog, planning, the route choice and its detail. */
    private static MapActivity planRoute() throws IOException {
        MapActivity activity = StartApp.start();
        click(activity, R.id.tools_navi_ll);
        assertEquals(23, activity.pageStauts);
        activity.naviController.setEnd(new PoiFavorite(SANLITUN, "三里屯"));

        click(activity, R.id.navi_main_new_system_tv);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The shortcut rule and the avoid-highway box are read back from the navigation settings
        // after confirm, as rule 1 and avoid highway true.
        dialog.findViewById(R.id.route_type_dialog_rb_shortcut).performClick();
        ((CheckBox) dialog.findViewById(R.id.route_type_dialog_cb_avoid_highway)).setChecked(true);
        dialog.findViewById(R.id.route_type_dialog_confirm).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, activity.naviController.getmNaviSetting().getmRouteRule());
        assertTrue(activity.naviController.getmNaviSetting().ismAvoidHighway());

        click(activity, R.id.navi_main_new_start_plan_tv);
        // Planning is expected to be done after one second of looper time, leaving the activity on
        // the route choice page.
        idle(1);
        assertEquals(21, activity.pageStauts);
        StartApp.saveScreen(activity, "route_plan");
        return activity;
    }

    @Test
    public void routeIsChosenPlannedAndItsDetailShown() throws IOException {
        MapActivity activity = planRoute();
        // Planning must yield more than one route, because the second route's row is the one
        // checked and tapped.
        int routes = activity.naviController.routeCollection.num;
        assertTrue(routes > 1);
        int length = activity.naviController.routeCollection.routes[1].getLength();
        assertEquals(AppInfoUtil.getFormatDistance(length),
                ((TextView) activity.findViewById(R.id.route_road2_distance_tv)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.route_scheme_road2_ll).getVisibility());

        // The first tap on the second route selects it, the second opens its detail page.
        click(activity, R.id.route_scheme_road2_ll);
        assertEquals(1, activity.naviController.selectedRouteIndex);
        assertEquals(21, activity.pageStauts);
        click(activity, R.id.route_scheme_road2_ll);
        assertEquals(22, activity.pageStauts);
        ListView list = (ListView) activity.findViewById(R.id.route_scheme_detail_lv);
        // The detail list shows one row for each description of the second route.
        assertEquals(activity.naviController.routeCollection.routes[1].getDescriptionNumber(), list.getAdapter().getCount());
        assertEquals(AppInfoUtil.getFormatDistance(length),
                ((TextView) activity.findViewById(R.id.route_detail_road2_distance_tv)).getText().toString());
        StartApp.saveScreen(activity, "route_detail");
    }

    @Test
    public void anEndTooCloseToTheStartIsRefusedBeforePlanning() {
        MapActivity activity = StartApp.start();
        click(activity, R.id.tools_navi_ll);
        Point start = activity.naviController.start.pos;
        // An end 30 units east of the start, 0.0003 degrees of longitude, is expected to be
        // refused with an error toast.
        activity.naviController.setEnd(new PoiFavorite(new Point(start.x + 30, start.y), "近处"));
        click(activity, R.id.navi_main_new_start_plan_tv);
        idle(1);
        assertEquals(activity.getString(R.string.err_input), ShadowToast.getTextOfLatestToast());
        assertEquals(23, activity.pageStauts);
        // No planning happened: the page status is unchanged and there is no route collection.
        assertNull(activity.naviController.routeCollection);
    }

    /**
     * Runs a job with NaviController as the TTS listener (as MapConnection registers it) and the voice library
     * where TTSController tells its player to find it (speaker id 0); the job gets the count of bytes spoken into
     * AudioTracks.
     */
    private static void withVoice(MapActivity activity, VoiceJob job) throws Exception {
        // The first speaker library name in the resources gives the file lib<name>.so in the app's
        // lib folder.
        String name = activity.getResources().getStringArray(R.array.Speaker_CNLib_Values)[0];
        File lib = new File("/data/data/" + activity.getPackageName() + "/lib/lib" + name + ".so");
        List<File> made = new ArrayList<>();
        // Walks up from the lib folder and records each folder that does not exist yet, deepest
        // first, so that exactly those folders can be removed afterwards.
        for (File dir = lib.getParentFile(); dir != null && !dir.exists(); dir = dir.getParentFile()) {
            made.add(dir);
        }
        lib.getParentFile().mkdirs();
        try {
            try (FileOutputStream out = new FileOutputStream(lib)) {
                // A single byte makes the file exist with non-zero length.
                out.write(1);
            }
            AtomicInteger written = new AtomicInteger();
            // Counts bytes written to any AudioTrack from here on; the job receives this counter.
            ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.addAndGet(data.length));
            // The native environment is initialised only after the library file is in place.
            activity.naviController.NativeEnvironmentInit(1);
            job.run(written);
        } finally {
            // Cleanup runs even when the job fails: the file goes first, then the created folders
            // deepest first, because a folder is removed only when it is empty.
            lib.delete();
            for (File dir : made) {
                dir.delete();
            }
        }
    }

    private interface VoiceJob {
        void run(AtomicInteger written) throws Exception;
    }

    /**
     * With no presenter, TTSController's player speaks a prompt into an AudioTrack; completion clears isplayText.
     * Each play starts with 16 silent bytes (AudioTrackPlayer.start), so the wait is for the voice after them.
     */
    private static void awaitPrompt(MapActivity activity, AtomicInteger written) throws InterruptedException {
        // Waits ten seconds of wall time at most. Each round idles the looper and sleeps 50 ms so
        // that the player can write.
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        } while ((written.get() <= 16 || activity.naviController.isplayText) && System.currentTimeMillis() < end);
        assertTrue(written.get() > 16);
        assertFalse(activity.naviController.isplayText);
    }

    /** The simulation moves the turn-by-turn page on and speaks each manoeuvre; the exit dialog then ends it. */
    @Test
    public void simulationGuidesAndSpeaksOnTheNavingPageAndTheExitDialogEndsIt() throws Exception {
        MapActivity activity = planRoute();
        withVoice(activity, written -> {
            // Simulation starts from the route choice page; one second later it must be running on
            // the turn-by-turn page.
            click(activity, R.id.route_scheme_startSimulation_ll);
            idle(1);
            assertEquals(11, activity.pageStauts);
            assertTrue(activity.naviController.isInSimulation());
            TextView turnDistance = (TextView) activity.findViewById(R.id.naving_turn_dis_tv);
            TextView road = (TextView) activity.findViewById(R.id.naving_now_road_tv);
            String before = turnDistance.getText().toString();
            awaitPrompt(activity, written);
            // Thirty seconds of looper time move the simulated car, so the distance to the next
            // turn must have changed and a road name must be shown.
            idle(30);
            assertNotEquals(before, turnDistance.getText().toString());
            assertFalse(road.getText().toString().isEmpty());
            StartApp.saveScreen(activity, "naving");
        });

        // The stop button opens an exit dialog rather than stopping at once. Confirming it ends
        // the simulation and returns to the route choice page.
        click(activity, R.id.simulate_navi_stop_iv);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.findViewById(R.id.exit_navi_dialog_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(exit.isShowing());
        assertFalse(activity.naviController.isInSimulation());
        assertEquals(21, activity.pageStauts);
    }

    /** A GPS fix through the phone's LocationManager, a second after the last so that the provider passes it on. */
    private static void fix(MapActivity activity, Point point) {
        idle(1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // The point's integers are divided back into degrees: x 11645500 becomes longitude
        // 116.455.
        fix.setLongitude(point.x / 100000.0);
        fix.setLatitude(point.y / 100000.0);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Context app = activity.getApplicationContext();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Idling delivers the fix to its listeners before the caller reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Real navigation follows GPS fixes along the taken route, speaks the manoeuvre and ends at the destination. The
     * fixes also move the search's city point (LocationController keeps the phone's location there): it is put back.
     */
    @Test
    public void realNavigationFollowsGpsFixesAndEndsAtTheDestination() throws Exception {
        MapActivity activity = planRoute();
        // The city point is saved before navigation starts and restored in finally, after the
        // fixes have moved it.
        Point cityPoint = AppConfig.cityPoint;
        try {
            withVoice(activity, written -> {
                click(activity, R.id.route_scheme_startnavi_ll);
                assertEquals(11, activity.pageStauts);
                assertFalse(activity.naviController.isInSimulation());
                RouteBase route = NaviSession.getInstance().getRoute();
                // The fixes are placed between the first two fine points of segment 0, and length
                // is the distance of the first description item.
                Point[] leg = route.getSegmentFinePoints(0);
                int length = route.getDescriptionItem(0, Integer.MAX_VALUE).distance;
                TextView turnDistance = (TextView) activity.findViewById(R.id.naving_turn_dis_tv);
                // quarter takes the values 1 and 3, placing fixes a quarter and three quarters of
                // the way from leg[0] to leg[1].
                for (int quarter = 1; quarter <= 3; quarter += 2) {
                    fix(activity, new Point(leg[0].x + (leg[1].x - leg[0].x) * quarter / 4,
                            leg[0].y + (leg[1].y - leg[0].y) * quarter / 4));
                    // The expected distance left shrinks with the position. For a length of 400,
                    // 4-1 gives 300 and then 4-3 gives 100, using integer division.
                    String left = AppInfoUtil.getFormatDistance(length * (4 - quarter) / 4);
                    assertEquals(left, turnDistance.getText().toString());
                }
                awaitPrompt(activity, written);
                // A fix on the route's last shape point reaches the destination, which ends
                // guidance.
                fix(activity, route.getLastShapePoint());
            });
        } finally {
            AppConfig.cityPoint = cityPoint;
        }
        // After arrival the session is paused with no route, and the page status is back to 0.
        assertTrue(NaviSession.getInstance().isNaviPaused());
        assertNull(NaviSession.getInstance().getRoute());
        assertEquals(0, activity.pageStauts);
    }
}
