/*
 * Runs the keyword search and a location fix through the controllers of a started activity.
 * startApp starts the shared search server before the activity, so an online search has somewhere
 * to go. Results land in activity.mItems, and the tests poll that list with StartApp.await instead
 * of idling the looper. The paging test and the offline test expect the same first hotel, so the
 * online and offline paths must rank results alike.
 */
package com.qualatra.uie.map.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellaza.poiquery.PoiSearch;
import com.ellaza.poiquery.PoiSearchServer;
import com.qualatra.uie.StartApp;
import com.qualatra.uie.map.ui.MapActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * The search and location jobs through the app's own controllers, from the app's start, on the stand-in POI
 * data (stubs/com/ellaza/poiquery/pois.tsv) and the stand-in search server (nearby by category, reverse geocoding
 * and the screens: SearchScreenJobsTest). Twelve hotels ("酒店") are in Dalian; the nearest to the Dalian demo point
 * is "7天连锁酒店(软件园店)".
 */
@RunWith(RobolectricTestRunner.class)
public class PoiSearchJobsTest {
    /**
     * Coordinates are degrees times 100000, as the fix test shows: longitude 116.39722 arrives as
     * x 11639722.
     */
    private static final Point DALIAN = new Point(12151365, 3884781);
    private MapActivity activity;

    @Before
    public void startApp() throws Exception {
        PoiSearchServer.startShared();
        activity = StartApp.start();
    }

    /**
     * Prepares the activity's own search controller for a keyword search with mType 1. It returns
     * the controller without starting the search.
     */
    private MixtureSearchController keywordSearch(String keyword) {
        MixtureSearchController controller = activity.mixtureSearchController;
        controller.keyword = keyword;
        controller.mType = 1;
        // mItems is cleared so that the await counts only this search's results, not rows left by
        // an earlier one.
        activity.mItems.clear();
        return controller;
    }

    @Test
    public void keywordSearchOnlineIsPaged() throws Exception {
        MixtureSearchController controller = keywordSearch("酒店");
        controller.poiSearch(false, DALIAN, "大连市", 602);
        StartApp.await(() -> activity.mItems.size() == 10);
        assertEquals("7天连锁酒店(软件园店)", activity.mItems.get(0).fav.name);
        // Ten rows from twelve hotels means the first page is full and a next page must exist.
        assertTrue(controller.isNextPage());

        TextView right = new TextView(activity);
        TextView left = new TextView(activity);
        controller.nextPage(new RelativeLayout(activity), right, left);
        // Twelve hotels in pages of ten leave two on the second page, and from there a previous
        // page exists.
        StartApp.await(() -> activity.mItems.size() == 2);
        assertTrue(controller.isPrePage());
    }

    @Test
    public void keywordSearchFallsBackOfflineWhenOnlineFails() throws Exception {
        String url = System.getProperty(PoiSearch.URL_PROPERTY);
        // Port 1 on the loopback address refuses the connection, so the online search fails at
        // once and the results must come from offline data.
        System.setProperty(PoiSearch.URL_PROPERTY, "http://127.0.0.1:1/search2015"); // nothing listens there
        try {
            keywordSearch("酒店").poiSearch(false, DALIAN, "大连市", 602);
            StartApp.await(() -> activity.mItems.size() == 10);
            assertEquals("7天连锁酒店(软件园店)", activity.mItems.get(0).fav.name);
        } finally {
            // The old URL is put back in finally so that later tests search online again.
            System.setProperty(PoiSearch.URL_PROPERTY, url);
        }
    }

    @Test
    public void locationControllerReceivesAFix() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(116.39722);
        fix.setLatitude(39.91635);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The one-unit tolerance allows for rounding when degrees become integers: 39.91635 ×
        // 100000 may come out as 3991634 rather than 3991635.
        StartApp.await(() -> Math.abs(activity.locationPoint.x - 11639722) <= 1 && Math.abs(activity.locationPoint.y - 3991635) <= 1);
    }
}
