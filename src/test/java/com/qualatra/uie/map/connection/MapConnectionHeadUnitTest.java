package com.qualatra.uie.map.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellaza.mapdal.PoiFavorite;
import com.ellaza.poiquery.PoiSearchServer;
import com.google.gson.JsonObject;
import com.qualatra.uie.R;
import com.qualatra.uie.StartApp;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.map.ui.MapPresenter;
import com.qualatra.uie.map.view.page.MusicPagesTest;
import com.qualatra.uie.tools.ShareUtil;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import uie.multiaccess.app.MetaDataReader;
import uie.multiaccess.app.UMAOBSystemData;
import uie.multiaccess.app.UMAProjectorService;
import uie.multiaccess.headunit.HeadUnit;

/**
 * The head unit's side of the app: MapActivity binds the projector service after the disclaimer, the service
 * runs on its plain transport and the head-unit stand-in sets it up, notifies, touches and answers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapConnectionHeadUnitTest {

    private MapActivity activity;
    private UMAProjectorService service;
    private HeadUnit headUnit = new HeadUnit();
    private MapPresenter pre;

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // a frame, for layout and the delayed messages
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Application app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(MetaDataReader.class, "instance", null);
        // a fresh process: no car data (driving restriction, night mode) from an earlier head unit
        ReflectionHelpers.setStaticField(UMAOBSystemData.class, "INSTANCE",
                ReflectionHelpers.callConstructor(UMAOBSystemData.class));
        // the bind that MapActivity asks for gets this service's own binder
        service = Robolectric.setupService(UMAProjectorService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UMAProjectorService.class),
                service.onBind(new Intent(app, UMAProjectorService.class)));
        activity = StartApp.start();
        ((Dialog) ReflectionHelpers.getField(activity, "disclaimerDialog"))
                .findViewById(R.id.disclaimer_dialog_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(service, activity.mService);
        // MapConnection's secure start fails on the placeholder keystore; the plain one is the test's own
        service.setSecure(false);
        assertEquals(UMAProjectorService.RC_SUCCESS, service.start());
        headUnit.connect(MetaDataReader.getInstance().getInt("uie.multiaccess.mqtt.PORT", 0),
                MetaDataReader.getInstance().getString("uie.multiaccess.mqtt.USER", null), "uma-loopback-2026");
        int setup = headUnit.setup("X.T0123456780", 800, 480);
        await(() -> headUnit.response(setup) != null);
        await(() -> activity.mServiceConnection.pre != null && activity.mServiceConnection.pre.isShowing());
        pre = activity.mServiceConnection.pre;
    }

    @After
    public void tearDown() throws Exception {
        headUnit.close();
        service.stop();
        ReflectionHelpers.setStaticField(MetaDataReader.class, "instance", null);
    }

    /** The head unit's touch at the centre of a view of the presenter. */
    private void touch(View view) throws Exception {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        int x = at[0] + view.getWidth() / 2;
        int y = at[1] + view.getHeight() / 2;
        headUnit.touch(x, y, true);
        headUnit.touch(x, y, false);
    }

    /** A click on a view of the presenter (none for 0), a frame, and the head unit's screen saved as NAME. */
    private void clickAndSave(int id, String name) throws Exception {
        assertTrue(id == 0 || pre.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        StartApp.saveScreen(pre.getWindow().getDecorView(), name);
    }

    /** The car locks the phone's screen: the map and its pages go to the head unit. */
    private void lockScreen() throws Exception {
        headUnit.publishScreenLock(true);
        await(() -> pre.mMapView != null);
    }

    private boolean asked(String method) {
        for (JsonObject message : headUnit.received()) {
            if (message.has("method") && message.get("method").getAsString().equals(method)) {
                return true;
            }
        }
        return false;
    }

    @Test(timeout = 60000)
    public void presenterShowsOnThePresentationDisplay() {
        assertEquals(service.getPresentationDisplay().getDisplayId(), pre.getDisplay().getDisplayId());
        assertNotEquals(Display.DEFAULT_DISPLAY, pre.getDisplay().getDisplayId());
        assertSame(pre, service.getPresentation());
        assertTrue(pre.findViewById(R.id.layout_mapview_pre).isShown());
    }

    @Test(timeout = 60000)
    public void screenLockMovesTheMapToTheHeadUnitAndBack() throws Exception {
        assertNotNull(activity.mMapView);
        headUnit.publishScreenLock(true);
        await(() -> activity.mLockScreenDialog != null);
        assertTrue(activity.mLockScreenDialog.isShowing());
        assertNull(activity.mMapView);
        assertSame(pre.findViewById(R.id.layout_map_pre), pre.mMapView.getParent());

        headUnit.publishScreenLock(false);
        await(() -> activity.mLockScreenDialog == null);
        assertNull(pre.mMapView);
        assertNotNull(activity.mMapView);
        assertSame(activity.layout_map, activity.mMapView.getParent());
    }

    @Test(timeout = 60000)
    public void touchReportReachesThePresentersView() throws Exception {
        lockScreen();
        View search = pre.findViewById(R.id.tools_search_ll_pre);
        assertTrue(search.isShown());
        StartApp.saveScreen(pre.getWindow().getDecorView(), "hu-map");
        touch(search);
        View searchPage = pre.findViewById(R.id.search_main_ll_pre);
        await(searchPage::isShown);
        assertEquals(1, pre.pageStauts);
        pre.viewChange(28);
        clickAndSave(0, "hu-settings");
        clickAndSave(R.id.setting_my_favorite_rl_pre, "hu-favourites-none");
        // a favourite kept, the list again
        PoiFavorite palace = new PoiFavorite(new Point(11639722, 3991635), "故宫");
        palace.address = "东城区景山前街4号";
        activity.favoriteController.doFavorite(palace, new ImageView(pre.getContext()), new TextView(pre.getContext()));
        pre.findViewById(R.id.return_history_list_ll_pre).performClick();
        clickAndSave(R.id.setting_my_favorite_rl_pre, "hu-favourites");
    }

    @Test(timeout = 60000)
    public void drivingRestrictionAndNightModeChangeTheScreens() throws Exception {
        View search = pre.findViewById(R.id.tools_search_ll_pre);
        headUnit.publishDrivingRestriction(1);
        await(() -> search.getVisibility() == View.GONE);
        assertTrue(pre.isDriverRestriction());
        headUnit.publishDrivingRestriction(0);
        await(() -> search.getVisibility() == View.VISIBLE);

        // the map is on the head unit while the screen is locked; auto day/night follows the car
        ShareUtil.saveInt("setting_params_day_or_night_mode", 2, activity);
        lockScreen();
        headUnit.publishNightMode(true);
        await(() -> "night".equals(pre.mMapView.getMapRenderer().getStyleClass()));
        headUnit.publishNightMode(false);
        await(() -> "DEFAULT".equals(pre.mMapView.getMapRenderer().getStyleClass()));
    }

    @Test(timeout = 60000)
    public void voicePromptDucksAndUnducksTheHeadUnitsAudio() throws Exception {
        activity.ttsController.play("前方路口右转");
        await(() -> asked("DuckAudio"));
        await(() -> asked("UnDuckAudio"));
        await(() -> !activity.ttsController.isDuckingSuccess());

        // the music app connected from the head unit's toolbar, a rank list tapped: the player
        lockScreen();
        MusicPagesTest.installMusicApp(activity);
        pre.findViewById(R.id.tools_music_ll_pre).performClick();
        // the music app removed while its connect notice is up: the confirm puts up the notice that it is missing
        shadowOf(activity.getPackageManager()).removePackage("com.tencent.qqmusic");
        pre.findViewById(R.id.music_connect_dialog_confirm).performClick();
        assertTrue(pre.findViewById(R.id.notice_msg).isShown());
        assertEquals(activity.getString(R.string.uninstall_music_dialog_hint),
                ((TextView) pre.findViewById(R.id.notice_msg)).getText().toString());
        pre.findViewById(R.id.music_connect_dialog_cancel).performClick();
        MusicPagesTest.installMusicApp(activity);
        pre.findViewById(R.id.tools_music_ll_pre).performClick();
        pre.findViewById(R.id.music_connect_dialog_confirm).performClick();
        await(() -> activity.isMusicConnected);
        clickAndSave(R.id.tools_music_ll_pre, "hu-music-classify");
        ((ViewGroup) pre.findViewById(R.id.music_main_music_classify_gv_pre)).getChildAt(0)
                .findViewById(R.id.music_classify_item_rl).performClick();
        await(() -> pre.findViewById(R.id.music_player_ll_pre).isShown());
        clickAndSave(0, "hu-music-player");
        clickAndSave(R.id.music_return_list_iv_pre, "hu-music-list");
        activity.qPlayController.Distroy();
    }

    @Test(timeout = 60000)
    public void headUnitKeyboardFillsTheSearchField() throws Exception {
        headUnit.setKeyboardText("加油站");
        lockScreen();
        pre.viewChange(1);
        EditText field = (EditText) pre.findViewById(R.id.search_main_keyword_et_pre);
        await(() -> field.isShown() && field.getHeight() > 0);
        StartApp.saveScreen(pre.getWindow().getDecorView(), "hu-search");
        // the driver taps the field on the head unit's screen
        touch(field);
        await(() -> asked("HUNativeKeyboard"));
        await(() -> "加油站".equals(field.getText().toString()));
        assertEquals(View.GONE, pre.findViewById(R.id.search_main_hint_tv_pre).getVisibility());
        // the keyboard's word is searched: the results, the search page with it in the history, the city
        // list, and the around page with a category's sub-list
        PoiSearchServer.startShared();
        ListView results = (ListView) pre.findViewById(R.id.search_result_lv_pre);
        await(() -> results.isShown() && results.getAdapter() != null && results.getAdapter().getCount() > 0);
        clickAndSave(0, "hu-results");
        pre.viewChange(1);
        clickAndSave(0, "hu-search-history");
        clickAndSave(R.id.search_city_tv_pre, "hu-city");
        pre.viewChange(1);
        pre.findViewById(R.id.search_icon_iv8).performClick();
        ((ListView) pre.findViewById(R.id.around_parent_lv_pre)).performItemClick(null, 3, 3);
        clickAndSave(0, "hu-around");
    }

    /** On the head unit the search page's pick and my-location entries answer a click. */
    @Test(timeout = 60000)
    public void searchPagePickAndLocationEntriesAnswerOnTheHeadUnit() throws Exception {
        lockScreen();
        pre.viewChange(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pre.findViewById(R.id.search_main_location_ll_pre).hasOnClickListeners());
        assertTrue(pre.findViewById(R.id.search_main_pick_ll_pre).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pre.findViewById(R.id.search_main_ll_pre).isShown());
        assertTrue(pre.findViewById(R.id.pick_point_rl_pre).isShown());
        StartApp.saveScreen(pre.getWindow().getDecorView(), "hu-pick");
    }

    /** An around search from a long press on the head unit's map with no known city toasts only. */
    @Test(timeout = 60000)
    public void aroundSearchWithoutCityToastsOnly() throws Exception {
        lockScreen();
        pre.viewChangeController.addGoAroundFrom(3);
        activity.longClickCityName = null;
        activity.longClickCityId = -1;
        pre.onSubAroundItemToPoiSearch();
        // time for a search to list its results, as it does without the mend
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(activity.getString(R.string.poi_invalid),
                ((TextView) pre.findViewById(R.id.toast_view_tv)).getText().toString());
        assertEquals(0, pre.pageStauts);
        assertTrue(activity.mItems.isEmpty());
        // the route page, planning to 三里屯 and its simulation with the quick settings open
        clickAndSave(R.id.tools_navi_ll_pre, "hu-route");
        activity.naviController.setEnd(new PoiFavorite(new Point(11645500, 3993700), "三里屯"));
        pre.findViewById(R.id.navi_main_new_start_plan_tv_pre).performClick();
        await(() -> pre.pageStauts == 21);
        clickAndSave(0, "hu-route-choice");
        pre.findViewById(R.id.route_scheme_startSimulation_ll).performClick();
        await(() -> pre.pageStauts == 11);
        clickAndSave(0, "hu-naving");
        clickAndSave(R.id.naving_bottom_setting_pre, "hu-naving-quick");
    }
}
