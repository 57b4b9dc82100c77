/*
 * Runs search flows on the map activity as a user would. Each test starts the shared
 * PoiSearchServer and then the app, taps views by id, and waits with StartApp.await for results
 * that arrive asynchronously before asserting. The tap, text and keyword-search helpers carry the
 * common steps. The tests cover the result list and its map, nearby search by category while
 * offline, offline keyword search kept to the city, the POI detail page, favourites, picking home
 * and company, and switching city. Screens are saved by name as each flow goes.
 */
package com.qualatra.uie.map.view.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellaza.map.Annotation;
import com.ellaza.mapdal.PoiFavorite;
import com.ellaza.poiquery.PoiFavoriteInfo;
import com.ellaza.poiquery.PoiSearchServer;
import com.qualatra.uie.R;
import com.qualatra.uie.StartApp;
import com.qualatra.uie.base.AppConfig;
import com.qualatra.uie.base.AroundTypeBean;
import com.qualatra.uie.base.PoiSearchBean;
import com.qualatra.uie.map.ui.MapActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The search jobs on the phone screen, from the app's start, by taps on its pages; the POI answers come from the
 * stand-in data (stubs/com/ellaza/poiquery/pois.tsv) through the stand-in search server. The default search city
 * is 北京市; its three petrol stations, nearest first, are 建国门, 朝阳门, 东直门. The pages reached are saved
 * under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchScreenJobsTest {
    /**
     * Set afresh in start() before every test, so no page state is carried from one test to the
     * next.
     */
    private MapActivity activity;

    @Before
    public void start() throws Exception {
        // The server is started before StartApp.start, so it is already running when any search is
        // made.
        PoiSearchServer.startShared();
        activity = StartApp.start();
    }

    private void tap(int id) {
        // performClick returns false when the view has no click listener, so a tap that would do
        // nothing fails here. Idling then runs the work the listener posted.
        assertTrue(activity.findViewById(id).performClick());
        ShadowLooper.idleMainLooper();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The search page from the tool bar, a keyword typed and searched; waits for the result list. */
    private ListView keywordSearch(String keyword) throws Exception {
        tap(R.id.tools_search_ll);
        return keywordSearchHere(keyword);
    }

    /** A keyword typed on the search page showing and searched; waits for the result list. */
    private ListView keywordSearchHere(String keyword) throws Exception {
        ((TextView) activity.findViewById(R.id.search_main_keyword_et)).setText(keyword);
        tap(R.id.search_tv);
        final ListView list = (ListView) activity.findViewById(R.id.search_result_lv);
        // Results arrive asynchronously, so this polls until the list is shown with a non-empty
        // adapter; a search that finds nothing never meets the condition.
        StartApp.await(() -> list.isShown() && list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    @Test
    public void keywordSearchListsResultsAndShowsThemOnTheMap() throws Exception {
        ListView list = keywordSearch("加油站");
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("中国石油加油站(建国门)", activity.mItems.get(0).fav.name);

        StartApp.saveScreen(activity, "search-list");
        tap(R.id.search_map_tv);
        StartApp.saveScreen(activity, "search-map");
        // After the map tap, pageStauts is 3 and each result becomes one annotation. The first
        // annotation is selected and placed at that result's displayPos, and the address card
        // shows the first result.
        assertEquals(3, activity.pageStauts);
        assertEquals(activity.mItems.get(0).fav.address, text(R.id.search_map_address_tv));
        assertEquals(3, activity.mMapView.getMapRenderer().getAnnotations().size());
        Annotation selected = activity.mMapView.getMapRenderer().getAnnotations().get(0);
        assertTrue(selected.isSelected());
        assertEquals(activity.mItems.get(0).fav.displayPos, selected.getPosition());

        // next POI, back to the list, the map again: the card starts on the first POI, like the marker
        tap(R.id.search_map_next_ll);
        assertEquals(activity.mItems.get(1).fav.address, text(R.id.search_map_address_tv));
        tap(R.id.return_search_map_ll);
        tap(R.id.search_map_tv);
        assertEquals(activity.mItems.get(0).fav.address, text(R.id.search_map_address_tv));
    }

    @Test
    public void nearbySearchByCategoryFindsEntriesOffline() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, so the search takes its offline
        // path.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tap(R.id.tools_search_ll);
        GridView tiles = (GridView) activity.findViewById(R.id.search_icon_gv);
        tiles.performItemClick(null, 7, 7); // 周边: the around page
        assertEquals(6, activity.pageStauts);
        ListView groups = (ListView) activity.findViewById(R.id.around_parent_lv);
        groups.performItemClick(null, 3, 3); // 交通出行
        ShadowLooper.idleMainLooper();
        StartApp.saveScreen(activity, "around");
        ListView subList = (ListView) activity.findViewById(R.id.around_sub_lv);
        subList.performItemClick(null, 2, 2); // 加油站
        ListView list = (ListView) activity.findViewById(R.id.search_result_lv);
        // Unlike keywordSearchHere, this wait does not require a count above zero, so an empty
        // result fails on the count assertion below.
        StartApp.await(() -> list.isShown() && list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("中国石油加油站(建国门)", activity.mItems.get(0).fav.name);

        // every category of the search page's tiles and of the around page finds entries around the city point
        List<PoiSearchBean> kinds = new ArrayList<>(activity.aroundTypeController.getPoiSearchBeanList().subList(0, 7));
        for (AroundTypeBean group : activity.aroundTypeController.getAroundTypeBeen()) {
            kinds.addAll(group.getPoiSearchBeanList());
        }
        for (PoiSearchBean kind : kinds) {
            // The list is cleared first, so a non-empty result can come only from this category;
            // the keyword is used as the failure message to name the category that found nothing.
            activity.mItems.clear();
            activity.mixtureSearchController.classIDs = kind.getOfflineRules();
            activity.mixtureSearchController.keyword = kind.getKeyWord();
            // The controller is driven directly with each category's offline rules and keyword,
            // without going through the page views.
            activity.mixtureSearchController.poiSearch(false);
            ShadowLooper.idleMainLooper();
            assertFalse(kind.getKeyWord(), activity.mItems.isEmpty());
        }
    }

    @Test
    public void keywordSearchOfflineKeepsToTheChosenCity() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        keywordSearch("酒店"); // in the default city 北京市: its five hotels, none of Dalian's twelve
        List<String> names = new ArrayList<>();
        for (PoiFavoriteInfo poi : activity.mItems) {
            names.add(poi.fav.name);
        }
        // Comparing the whole list fixes both which hotels come back and their order.
        assertEquals("[北京饭店, 崇文门酒店, 灯市口大酒店, 东四公寓, 北新桥旅馆]", names.toString());
    }

    @Test
    public void poiDetailShowsTheChosenPoi() throws Exception {
        keywordSearch("加油站");
        // markIndex 1 selects the second result, the one the detail page must show.
        activity.markIndex = 1;
        activity.viewChange(5); // no tap opens the detail page: nothing calls viewChange(5) or (6)
        PoiFavorite poi = activity.mItems.get(1).fav;
        ShadowLooper.idleMainLooper();
        StartApp.saveScreen(activity, "poi-detail");
        assertEquals(poi.name, text(R.id.poi_detail_name_tv)); // refreshPoiDetail runs on showing
        assertEquals(poi.address, text(R.id.poi_detail_address_tv));
        // Only the label prefix is checked, because the distance value itself is not fixed by the
        // test.
        assertTrue(text(R.id.poi_detail_distance_tv).startsWith(activity.getString(R.string.distance)));
    }

    @Test
    public void favouritesAddListAndDeleteAll() throws Exception {
        keywordSearch("加油站");
        tap(R.id.search_map_tv);
        // The card opens on the first result, so the star saves that POI, the one whose name is
        // checked below.
        tap(R.id.poi_map_favorite_ll); // the star
        activity.viewChange(1); // the search page, as the tool bar opens it
        tap(R.id.search_main_fav_ll);
        ListView favourites = (ListView) activity.findViewById(R.id.history_list_lv);
        StartApp.saveScreen(activity, "favourites");
        assertEquals(1, favourites.getAdapter().getCount());
        assertEquals("中国石油加油站(建国门)", activity.favoriteController.read_favorite().get(0).getName());

        tap(R.id.history_list_delete_tv);
        // The delete is confirmed through the newest dialog's button. Afterwards read_favorite
        // returns null rather than an empty list, while the list's adapter counts zero.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.favorite_delete_dialog_confirm).performClick());
        assertEquals(0, favourites.getAdapter().getCount());
        assertNull(activity.favoriteController.read_favorite());
        ShadowLooper.idleMainLooper();
        StartApp.saveScreen(activity, "favourites-none");
    }

    @Test
    public void homeByPickingAPointAndCompanyFromTheResults() throws Exception {
        tap(R.id.tools_navi_ll);
        tap(R.id.navi_main_new_set_home_ll);
        tap(R.id.search_main_pick_ll);
        // pageStauts 12 follows the pick tap; setting the renderer's world centre directly fixes
        // which point the pick takes.
        assertEquals(12, activity.pageStauts);
        StartApp.saveScreen(activity, "pick");
        activity.mMapView.getMapRenderer().setWorldCenter(new Point(11639722, 3991635));
        tap(R.id.pick_point_ll);
        // The pick finishes asynchronously, so the test waits until pageStauts is 23 before
        // reading the home label.
        StartApp.await(() -> activity.pageStauts == 23);
        StartApp.saveScreen(activity, "route-home");
        assertEquals("故宫博物院", text(R.id.navi_main_new_show_home_dis_tv));

        tap(R.id.navi_main_new_set_company_ll);
        // The company tap leaves the search page showing, so the search is made there without
        // going through the tool bar.
        ListView list = keywordSearchHere("北京饭店");
        // A row built by the adapter for position 0 carries the click listener on poi_content_ll,
        // so clicking it chooses the first result as the company.
        list.getAdapter().getView(0, null, list).findViewById(R.id.poi_content_ll).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("北京饭店", text(R.id.navi_main_new_show_company_dis_tv));
    }

    @Test
    public void citySelectionSwitchesTheSearchCity() throws Exception {
        // AppConfig keeps the city in static fields that outlive the test, so they are saved here
        // and restored in finally.
        String city = AppConfig.cityname;
        int cityId = AppConfig.cityid;
        Point cityPoint = AppConfig.cityPoint;
        try {
            tap(R.id.tools_search_ll);
            StartApp.saveScreen(activity, "search");
            tap(R.id.search_city_tv);
            StartApp.saveScreen(activity, "city");
            ExpandableListView cities = (ExpandableListView) activity.findViewById(R.id.search_city_el);
            ExpandableListAdapter adapter = cities.getExpandableListAdapter();
            // Every group and child is scanned, each child view built through the adapter, and
            // only the one reading 大连市 is clicked.
            for (int g = 0; g < adapter.getGroupCount(); g++) {
                for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                    TextView child = (TextView) adapter.getChildView(g, c, false, null, cities).findViewById(R.id.city_child_tv);
                    if ("大连市".equals(child.getText().toString())) {
                        child.performClick();
                    }
                }
            }
            ShadowLooper.idleMainLooper();
            assertEquals("大连市", text(R.id.search_city_tv));
            keywordSearchHere("酒店");
            StartApp.saveScreen(activity, "search-list-pages");
            // Ten results come back, fewer than the twelve Dalian hotels counted in the offline
            // test's comment, and the first is checked by name.
            assertEquals(10, activity.mItems.size());
            assertEquals("锦江之星(西安路店)", activity.mItems.get(0).fav.name);
        } finally {
            AppConfig.cityname = city;
            AppConfig.cityid = cityId;
            AppConfig.cityPoint = cityPoint;
        }
    }
}
