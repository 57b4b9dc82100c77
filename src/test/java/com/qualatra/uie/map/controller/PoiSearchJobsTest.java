package com.qualatra.uie.map.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellaza.poiquery.PoiSearch;
import com.ellaza.poiquery.PoiSearchServer;
import com.qualatra.uie.map.ui.MapActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/**
 * Pending (written in the POI phase, for the phase in which the app compiles): the search, reverse-geocoding and
 * location jobs through the app's own controllers, on the stand-in POI data (stubs/com/ellaza/poiquery/pois.tsv)
 * and the stand-in search server. Twelve hotels ("酒店") are in Dalian; the nearest to the Dalian demo point is
 * "7天连锁酒店(软件园店)".
 */
@RunWith(RobolectricTestRunner.class)
public class PoiSearchJobsTest {
    private static final Point DALIAN = new Point(12151365, 3884781);
    private MapActivity activity;

    @Before
    public void startApp() throws Exception {
        PoiSearchServer.startShared();
        activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks(); // the delayed init() (message 10)
    }

    /** Runs the main looper until the condition holds (the engines answer from their own threads). */
    private void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.call());
    }

    private MixtureSearchController keywordSearch(String keyword) {
        MixtureSearchController controller = new MixtureSearchController(activity, null);
        controller.keyword = keyword;
        controller.mType = 1;
        activity.mItems.clear();
        return controller;
    }

    @Test
    public void keywordSearchOnlineIsPaged() throws Exception {
        MixtureSearchController controller = keywordSearch("酒店");
        controller.poiSearch(false, DALIAN, "大连市", 210200);
        await(() -> activity.mItems.size() == 10);
        assertEquals("7天连锁酒店(软件园店)", activity.mItems.get(0).fav.name);
        assertTrue(controller.isNextPage());

        TextView right = new TextView(activity);
        TextView left = new TextView(activity);
        controller.nextPage(new RelativeLayout(activity), right, left);
        await(() -> activity.mItems.size() == 2);
        assertTrue(controller.isPrePage());
    }

    @Test
    public void keywordSearchFallsBackOfflineWhenOnlineFails() throws Exception {
        String url = System.getProperty(PoiSearch.URL_PROPERTY);
        System.setProperty(PoiSearch.URL_PROPERTY, "http://127.0.0.1:1/search2015"); // nothing listens there
        try {
            keywordSearch("酒店").poiSearch(false, DALIAN, "大连市", 210200);
            await(() -> activity.mItems.size() == 10);
            assertEquals("7天连锁酒店(软件园店)", activity.mItems.get(0).fav.name);
        } finally {
            System.setProperty(PoiSearch.URL_PROPERTY, url);
        }
    }

    @Test
    public void nearbySearchByCategoryOffline() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MixtureSearchController controller = new MixtureSearchController(activity, null);
        controller.mType = 2;
        controller.classIDs = new int[] { 301 }; // 加油站
        activity.mItems.clear();
        controller.poiSearch(false, new Point(11644172, 3988293), "北京市", -1);
        await(() -> activity.mItems.size() > 0);
        assertEquals("中国石油加油站(建国门)", activity.mItems.get(0).fav.name);
        for (int i = 0; i < activity.mItems.size(); i++) {
            assertTrue(activity.mItems.get(i).fav.name.contains("加油站"));
        }
    }

    @Test
    public void reverseGeocodingNamesTheCityOfAPoint() throws Exception {
        activity.geocodeTpye = MapActivity.GEOCODER_TYPE_POI_POPUP_ADDRESS;
        activity.longClickCityName = null;
        new ReverseGeoController(activity).doReverseGeocoder(new Point(11639900, 3991000)); // by the Palace Museum
        await(() -> "北京市".equals(activity.longClickCityName));
    }

    @Test
    public void locationControllerReceivesAFix() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.mMapView.isLoad = true;
        LocationController controller = new LocationController(activity);
        controller.init(false);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(116.39722);
        fix.setLatitude(39.91635);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        await(() -> Math.abs(activity.locationPoint.x - 11639722) <= 1 && Math.abs(activity.locationPoint.y - 3991635) <= 1);
        controller.close();
    }
}
