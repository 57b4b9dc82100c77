/*
 * Drives the app's map view, city controller and licence controller under Robolectric and checks
 * what they report. The map test builds a map view in a plain activity and records every message
 * it sends to its UI handler. It then checks centring, the car overlay, an added mark, and a
 * zoom-in that hits the top of the zoom range. The city test walks the province and city lists and
 * switches the search city, which lands in AppConfig's static fields. The licence test expects
 * initialisation to call only the failure callback.
 */
package com.qualatra.uie.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ellaza.map.MapRenderer;
import com.ellaza.mapdal.WmrObject;
import com.qualatra.uie.base.AppConfig;
import com.qualatra.uie.base.map.MapConfig;
import com.qualatra.uie.base.map.MapView_Initialize;
import com.qualatra.uie.base.map.NIMapView;
import com.qualatra.uie.map.controller.CityController;
import com.qualatra.uie.map.controller.NativeEnvController;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.map.view.NIScaleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The app's map jobs through the map, navigation and data stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MapEngineJobsTest {
    /**
     * Both points are compared with Point.equals, so the renderer and view must hand back exactly
     * these x and y values.
     */
    private static final Point TIANANMEN = new Point(11639750, 3990800);
    private static final Point SANLITUN = new Point(11645500, 3993700);

    /**
     * Runs only what is due now on the paused main looper; delayed messages stay queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mapViewLoadsDrawsMarksAndZoomsWithinRange() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // centerPoint is static and is set before the view is created, so the loaded map starts
        // there, as the checks on world centre and car position expect.
        MapConfig.centerPoint = TIANANMEN;
        MapView_Initialize.getInstance().init(activity);
        final List<Message> messages = new ArrayList<Message>();
        NIMapView mapView = MapView_Initialize.getInstance().createMapView(activity, null);
        mapView.setUiHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain(msg) keeps a copy, because the looper recycles the original once
                // handleMessage returns.
                messages.add(Message.obtain(msg));
            }
        });
        mapView.setNIScalView(new NIScaleView(activity));
        activity.setContentView(mapView);
        // Attaching the view and idling lets it load, and the first message it posts must have
        // what == 1.
        idle();

        assertTrue(mapView.isLoad);
        assertEquals(1, messages.get(0).what);
        MapRenderer renderer = mapView.getMapRenderer();
        assertEquals(TIANANMEN, renderer.getWorldCenter());
        assertEquals(TIANANMEN, mapView.getCarPosition());
        assertTrue(renderer.getOverlays().contains(mapView.mCarOverlay));

        mapView.addMark(SANLITUN, 2200, false);
        assertEquals(SANLITUN, renderer.getAnnotations().get(0).getPosition());

        // A zoom-in of 100 must leave the level clamped at exactly the top of the range,
        // getZoomLevelRange().getY(). The last handler message, what == 100, must carry zoomOut
        // false.
        renderer.zoomIn(100);
        idle();
        assertEquals(renderer.getZoomLevelRange().getY(), renderer.getZoomLevel(), 0f);
        Message zoom = messages.get(messages.size() - 1);
        assertEquals(100, zoom.what);
        assertFalse(zoom.getData().getBoolean("zoomOut"));
    }

    @Test
    public void cityControllerListsProvincesAndCitiesAndSwitchesTheSearchCity() {
        // The activity is only built, not set up, so none of its lifecycle callbacks run before
        // the controller uses it.
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).get();
        CityController cityController = new CityController(activity);
        List<String> provinces = new ArrayList<String>();
        WmrObject guangdong = null;
        for (WmrObject province : cityController.queryProvinceList()) {
            provinces.add(province.chsName);
            // Guangdong is picked by its Chinese name. If the list lacks it, guangdong stays null
            // and getId() below throws.
            if ("广东省".equals(province.chsName)) {
                guangdong = province;
            }
        }
        assertTrue(provinces.contains("北京市"));
        List<WmrObject> cities = cityController.queryCityList(guangdong.getId());
        assertEquals("广州市", cities.get(0).chsName);
        assertEquals("深圳市", cities.get(1).chsName);
        // a municipality lists no cities of its own
        assertTrue(cityController.queryCityList(cityController.queryProvinceList().get(0).getId()).isEmpty());

        // This is called before the lookup by name, which must resolve "深圳市" to the same id the
        // city list gave.
        cityController.initCityNameIds();
        WmrObject shenzhen = cities.get(1);
        assertEquals(shenzhen.getId(), cityController.getCityIdByCityName("深圳市"));
        // resetSearchCity writes the chosen name, id and position into AppConfig's static fields,
        // which are what the assertions read.
        cityController.resetSearchCity(shenzhen.chsName, shenzhen.getId(), shenzhen.pos, null, false);
        assertEquals("深圳市", AppConfig.cityname);
        assertEquals(shenzhen.getId(), AppConfig.cityid);
        assertEquals(shenzhen.pos, AppConfig.cityPoint);
    }

    @Test
    public void licenceCheckIsRefusedAndTheListenerIsTold() {
        final List<String> results = new ArrayList<String>();
        NativeEnvController controller = new NativeEnvController();
        controller.setLisenceListener(new NativeEnvController.LisenceListener() {
            @Override
            public void onLisenceSuccess() {
                results.add("success");
            }

            @Override
            public void onLisenceFail() {
                results.add("fail");
            }
        });
        // The answer may be posted to the main looper, so the looper is idled first. The list must
        // then hold exactly one "fail" and no "success".
        controller.nativeEnvironmentInit(RuntimeEnvironment.getApplication());
        idle();
        assertEquals("[fail]", results.toString());
    }
}
