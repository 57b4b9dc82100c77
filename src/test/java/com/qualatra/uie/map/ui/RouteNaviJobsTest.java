package com.qualatra.uie.map.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ellaza.mapdal.PoiFavorite;
import com.qualatra.uie.R;
import com.qualatra.uie.StartApp;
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
    private static final Point SANLITUN = new Point(11645500, 3993700);

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }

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
        dialog.findViewById(R.id.route_type_dialog_rb_shortcut).performClick();
        ((CheckBox) dialog.findViewById(R.id.route_type_dialog_cb_avoid_highway)).setChecked(true);
        dialog.findViewById(R.id.route_type_dialog_confirm).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, activity.naviController.getmNaviSetting().getmRouteRule());
        assertTrue(activity.naviController.getmNaviSetting().ismAvoidHighway());

        click(activity, R.id.navi_main_new_start_plan_tv);
        idle(1);
        assertEquals(21, activity.pageStauts);
        StartApp.saveScreen(activity, "route_plan");
        return activity;
    }

    @Test
    public void routeIsChosenPlannedAndItsDetailShown() throws IOException {
        MapActivity activity = planRoute();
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
        activity.naviController.setEnd(new PoiFavorite(new Point(start.x + 30, start.y), "近处"));
        click(activity, R.id.navi_main_new_start_plan_tv);
        idle(1);
        assertEquals(activity.getString(R.string.err_input), ShadowToast.getTextOfLatestToast());
        assertEquals(23, activity.pageStauts);
        assertNull(activity.naviController.routeCollection);
    }

    /**
     * The simulation moves the turn-by-turn page on and speaks each manoeuvre: with NaviController as the TTS
     * listener (as MapConnection registers it) and no presenter, TTSController's player speaks it into an
     * AudioTrack and its completion listener clears isplayText. The exit dialog then ends the simulation.
     */
    @Test
    public void simulationGuidesAndSpeaksOnTheNavingPageAndTheExitDialogEndsIt() throws Exception {
        MapActivity activity = planRoute();
        // The voice library where TTSController tells its player to find it (speaker id 0).
        String name = activity.getResources().getStringArray(R.array.Speaker_CNLib_Values)[0];
        File lib = new File("/data/data/" + activity.getPackageName() + "/lib/lib" + name + ".so");
        List<File> made = new ArrayList<>();
        for (File dir = lib.getParentFile(); dir != null && !dir.exists(); dir = dir.getParentFile()) {
            made.add(dir);
        }
        lib.getParentFile().mkdirs();
        try {
            try (FileOutputStream out = new FileOutputStream(lib)) {
                out.write(1);
            }
            AtomicInteger written = new AtomicInteger();
            ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.addAndGet(data.length));
            activity.naviController.NativeEnvironmentInit(1);

            click(activity, R.id.route_scheme_startSimulation_ll);
            idle(1);
            assertEquals(11, activity.pageStauts);
            assertTrue(activity.naviController.isInSimulation());
            TextView turnDistance = (TextView) activity.findViewById(R.id.naving_turn_dis_tv);
            TextView road = (TextView) activity.findViewById(R.id.naving_now_road_tv);
            String before = turnDistance.getText().toString();
            long end = System.currentTimeMillis() + 10000;
            do {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            } while ((written.get() == 0 || activity.naviController.isplayText) && System.currentTimeMillis() < end);
            assertTrue(written.get() > 16);
            assertFalse(activity.naviController.isplayText);
            idle(30);
            assertNotEquals(before, turnDistance.getText().toString());
            assertFalse(road.getText().toString().isEmpty());
            StartApp.saveScreen(activity, "naving");
        } finally {
            lib.delete();
            for (File dir : made) {
                dir.delete();
            }
        }

        click(activity, R.id.simulate_navi_stop_iv);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.findViewById(R.id.exit_navi_dialog_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(exit.isShowing());
        assertFalse(activity.naviController.isInSimulation());
        assertEquals(21, activity.pageStauts);
    }
}
