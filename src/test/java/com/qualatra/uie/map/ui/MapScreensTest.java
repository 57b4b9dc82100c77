/*
 * Inflates the map screens on the phone and on a head-unit display and checks that every page can
 * find its views. initPages looks up each page by field name and calls its initView, so a wrong id
 * or cast fails the test. shoot renders the window into a bitmap and saves it, and assertShown
 * checks that a view is visible, laid out and drawn. Native graphics mode is needed so that
 * drawing puts real pixels into the bitmap. presenterOn is shared with AdaptersBindTest to get a
 * presenter on a second display.
 */
package com.qualatra.uie.map.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import com.qualatra.uie.R;
import com.qualatra.uie.StartApp;
import com.qualatra.uie.map.view.NIScaleView;
import com.qualatra.uie.map.view.preseter.FunctionView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import uie.multiaccess.app.UMAProjectorService;

import static org.junit.Assert.*;

/** MapActivity and MapPresenter inflate their screens and every page finds its views there. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreensTest {

    /**
     * Names of the public page fields the activity or the presenter may hold. A host that lacks
     * one skips it, and the count returned shows how many it had.
     */
    private static final String[] PAGES = {"mainMapView", "searchMainView", "citySelectView", "searchResultListView",
            "searchMapView", "poiDetailView", "aroundSelectView", "routePlanView", "routeDetailView", "navingView",
            "poiBottomView", "naviRouteView", "musicMainView", "musicSearchView", "favoriteView", "pickPointView",
            "settingView", "downloadView", "aboutView", "disclaimerView"};

    /** Runs initView of every page the host holds; a missing view or a wrong cast throws here. */
    private static int initPages(Object host) throws Exception {
        int n = 0;
        for (String name : PAGES) {
            Object page;
            // getField finds public fields only, including inherited ones; a name the host does
            // not have is skipped rather than failing.
            try { page = host.getClass().getField(name).get(host); } catch (NoSuchFieldException e) { continue; }
            page.getClass().getMethod("initView").invoke(page);
            n++;
        }
        return n;
    }

    private static Bitmap shoot(View root, String name) throws Exception {
        // The bitmap takes the root's laid-out size. If the root is not yet laid out, its width or
        // height is 0 and createBitmap throws.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        // The PNGs go to target/screens under the working directory; mkdirs does nothing when the
        // folder already exists.
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return b;
    }

    /** The view is laid out on the screen and something is drawn at its centre. */
    private static void assertShown(View root, Bitmap shot, int id) {
        View v = root.findViewById(id);
        assertTrue(v.isShown());
        assertTrue(v.getWidth() > 0 && v.getHeight() > 0);
        Rect r = new Rect(0, 0, v.getWidth(), v.getHeight());
        ((ViewGroup) root).offsetDescendantRectToMyCoords(v, r);
        // A pixel value of 0 is fully transparent black, so a non-zero centre means something was
        // drawn there.
        assertNotEquals(0, shot.getPixel(r.centerX(), r.centerY()));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void phoneScreenGivesEveryPageItsViews() throws Exception {
        MapActivity activity = StartApp.start();
        assertTrue(activity.findViewById(R.id.scale_view) instanceof NIScaleView);
        assertEquals(PAGES.length, initPages(activity));
        View root = activity.getWindow().getDecorView();
        Bitmap shot = shoot(root, "uie_map_activity");
        assertShown(root, shot, R.id.tool_bar_ll);
        assertShown(root, shot, R.id.btn_zoom_in);
        assertShown(root, shot, R.id.btn_zoom_out);
        assertShown(root, shot, R.id.tools_search_ll);
        // The search page is inflated but must stay hidden on the first screen.
        assertFalse(activity.findViewById(R.id.search_main_ll).isShown());
    }

    /**
     * The presenter on a second display, as MapConnection's provider builds it when the service asks for it; the
     * service holds the display and the head unit's screen size that the head unit's setup gives it.
     */
    static MapPresenter presenterOn(MapActivity activity) {
        // The added display comes after the default one, so it is index 1 in getDisplays.
        ShadowDisplayManager.addDisplay("w800dp-h480dp");
        Display display = ((DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE)).getDisplays()[1];
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        UMAProjectorService service = Robolectric.setupService(UMAProjectorService.class);
        // The service's display and remote screen size are set by reflection to the added display
        // and 800 by 480.
        ReflectionHelpers.setField(service, "presentationDisplay", display);
        ReflectionHelpers.setField(service, "remoteScreenSize", new Point(800, 480));
        activity.mService = service;
        MapPresenter presenter = new MapPresenter(activity, display);
        presenter.setOwnerActivity(activity);
        presenter.setTtsController(activity.ttsController);
        presenter.show();
        return presenter;
    }

    @Test
    public void headUnitScreenGivesEveryPageItsViews() throws Exception {
        MapPresenter presenter = presenterOn(StartApp.start());
        presenter.createAndShowMap();
        assertTrue(presenter.findViewById(R.id.scale_view_pre) instanceof NIScaleView);
        // The presenter holds three fewer of the listed pages than the activity; initPages skips
        // those names.
        assertEquals(PAGES.length - 3, initPages(presenter));
        // Showing two notices and then hiding them runs FunctionView's show and hide paths;
        // afterwards the route type view must be hidden.
        presenter.functionView.showView(FunctionView.NOTICE_ROUTE_TYPE, 0);
        presenter.functionView.showView(FunctionView.EXIT_NAVI, 0);
        presenter.functionView.hideView();
        View root = presenter.getWindow().getDecorView();
        // Idling lets anything posted by the calls above run before the window is drawn.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Bitmap shot = shoot(root, "uie_map_presenter");
        assertShown(root, shot, R.id.tool_bar_ll_pre);
        assertShown(root, shot, R.id.btn_zoom_in_pre);
        assertFalse(presenter.findViewById(R.id.route_type_rl).isShown());
    }
}
