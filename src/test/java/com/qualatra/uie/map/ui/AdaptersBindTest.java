/*
 * Binds one row of every list adapter the screens use. Each is first built as the phone builds it,
 * then with a head-unit MapPresenter, so layouts inflated for either screen are checked against
 * the views each adapter looks up. The data is made once: a keyword, a favourite, a history, a
 * category bean, fifteen songs, a POI from PoiData and one route step. The row helper also binds
 * each row again into its own view to prove that recycling works. The city lists and the
 * phone-only offline download lists follow after the loop.
 */
package com.qualatra.uie.map.ui;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ListView;

import com.ellaza.mapdal.NaviDataEntity;
import android.graphics.Point;
import com.ellaza.navi.RouteDescriptionItem;
import com.ellaza.poiquery.PoiData;
import com.ellaza.poiquery.PoiFavoriteInfo;
import com.qualatra.uie.StartApp;
import com.qualatra.uie.base.AroundTypeBean;
import com.qualatra.uie.base.PoiSearchBean;
import com.qualatra.uie.dao.Favorite;
import com.qualatra.uie.dao.History;
import com.qualatra.uie.dao.Keyword;
import com.qualatra.uie.dao.Musickeyword;
import com.qualatra.uie.offline.bean.DownloadDataEntity;
import com.qualatra.uie.search.view.ListViewForScrollView;
import com.tencent.qplayauto.device.SongItem;
import com.tencent.qplayauto.device.SongParentItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.*;

/** Each adapter's getView inflates its item layout, phone and head unit, and binds every view it holds. */
@RunWith(RobolectricTestRunner.class)
public class AdaptersBindTest {

    /**
     * Both fields are set at the start of the single test before row is used; parent is the
     * ListView every row is created for.
     */
    private MapActivity activity;
    private ListView parent;

    /**
     * Returns the bound row after checking that passing it back as convertView gives the very same
     * view. A recycled row must therefore be reused rather than inflated again.
     */
    private View row(BaseAdapter adapter, int position) {
        View v = adapter.getView(position, null, parent);
        assertNotNull(v);
        // A recycled row must bind as well as a fresh one.
        assertSame(v, adapter.getView(position, v, parent));
        return v;
    }

    /**
     * Song i gets id "s"+i and name "歌曲"+i, so the fifteen songs differ in id and name; artist,
     * album and type are the same for all.
     */
    private static HashMap<String, String> song(int i) {
        HashMap<String, String> hm = new HashMap<>();
        hm.put("id", "s" + i);
        hm.put("name", "歌曲" + i);
        hm.put("artist", "歌手");
        hm.put("album", "专辑·精选·2016");
        hm.put("type", "1");
        return hm;
    }

    @Test
    public void everyAdapterBindsItsRowsOnPhoneAndHeadUnit() throws Exception {
        activity = StartApp.start();
        parent = new ListView(activity);
        // The presenter is built on a second display by MapScreensTest.presenterOn, which also
        // sets activity.mService.
        MapPresenter presenter = MapScreensTest.presenterOn(activity);
        Keyword keyword = new Keyword();
        keyword.setKeyword("加油站");
        Favorite favorite = new Favorite();
        favorite.setName("公司");
        favorite.setAddress("人民路1号");
        History history = new History();
        history.setName("火车站");
        history.setAddress("站前路");
        PoiSearchBean bean = new PoiSearchBean("中餐", new int[]{5001});
        List<SongItem> songs = new ArrayList<>();
        for (int i = 0; i < 15; i++) {
            songs.add(new SongItem(song(i)));
        }
        // MusicClassifyAdapter and MusicListAdapter get no data of their own below, so their row 0
        // must come from these lists on the activity.
        activity.classifyListData.add(new SongParentItem(song(0)));
        activity.musicListData.addAll(songs);
        // PoiFavoriteInfo.of is reached by reflection. It is given the PoiData entry nearest to
        // point 0,0 and a null Point as its second argument.
        PoiFavoriteInfo poi = ReflectionHelpers.callStaticMethod(PoiFavoriteInfo.class, "of",
                ClassParameter.from(PoiData.Entry.class, PoiData.nearest(new Point(0, 0))),
                ClassParameter.from(Point.class, null));
        RouteDescriptionItem step = ReflectionHelpers.callConstructor(RouteDescriptionItem.class,
                ClassParameter.from(int.class, 2), ClassParameter.from(String.class, "未知地点"),
                ClassParameter.from(int.class, 300));

        // Arrays.asList with a null element gives two passes: null for the phone and the presenter
        // for the head unit.
        for (MapPresenter host : Arrays.asList(null, presenter)) {
            // the phone builds the history adapters without a presenter, the head unit with it
            SearchHistoryAdapter search = host == null ? new SearchHistoryAdapter(activity) : new SearchHistoryAdapter(activity, host);
            search.setKeywordList(Collections.singletonList(keyword));
            row(search, 0);
            // Position 1 is one past the single keyword, so the adapter must count one extra row
            // beyond its data.
            assertNotNull(search.getView(1, null, parent));   // the clear-all footer
            MusicSearchHistoryAdapter musicHistory = host == null ? new MusicSearchHistoryAdapter(activity)
                    : new MusicSearchHistoryAdapter(activity, host);
            musicHistory.setKeywordList(Collections.singletonList(new Musickeyword("周杰伦")));
            row(musicHistory, 0);
            assertNotNull(musicHistory.getView(1, null, parent));
            row(new AroundParentAdapter(activity, host,
                    Collections.singletonList(new AroundTypeBean("美食", Arrays.asList(bean)))), 0);
            row(new AroundSubAdapter(activity, host, Collections.singletonList(bean)), 0);
            // Favourites, histories, classify, list and route adapters take the host through
            // setMapPresenter rather than a constructor, and a null host is passed the same way.
            PoiFavoriteAdapter favorites = new PoiFavoriteAdapter(activity);
            favorites.setMapPresenter(host);
            favorites.setFavoriteList(Collections.singletonList(favorite));
            row(favorites, 0);
            NaviHistoryAdapter histories = new NaviHistoryAdapter(activity);
            histories.setMapPresenter(host);
            histories.setHistoryList(Collections.singletonList(history));
            row(histories, 0);
            MusicClassifyAdapter classify = new MusicClassifyAdapter(activity);
            classify.setMapPresenter(host);
            row(classify, 0);
            MusicListAdapter list = new MusicListAdapter(activity);
            list.setMapPresenter(host);
            row(list, 0);
            MusicSearchResultAdapter results = new MusicSearchResultAdapter(activity, host);
            results.setSearchListData(songs);
            // Fifteen songs fill positions 0 to 14, so 14 is the last data row and 15 is the first
            // row beyond the data.
            row(results, 14);
            assertSame(songs.get(14), results.getItem(14));   // the last song, not null
            assertNotNull(results.getView(15, null, parent));   // the more-results footer
            // The single POI is copied into a modifiable ArrayList before the adapter gets it.
            row(new PoiListAdapter(activity, host, new ArrayList<>(Collections.singletonList(poi)), 0), 0);
            RouteDetailAdapter route = new RouteDetailAdapter(activity);
            route.setMapPresenter(host);
            route.setRouteDetailItems(new ArrayList<>(Collections.singletonList(step)));
            row(route, 0);
        }

        // initView builds each city page, so each expandable list has an adapter to read.
        activity.citySelectView.initView();
        presenter.citySelectView.initView();
        for (ExpandableListAdapter cities : Arrays.asList(activity.citySelectView.searchCityExpandLayout
                .getExpandableListAdapter(), presenter.citySelectView.searchCityExpandLayout.getExpandableListAdapter())) {
            assertTrue(cities.getGroupCount() > 0);
            assertNotNull(cities.getGroupView(0, false, null, parent));
            // Group 0 may hold no cities, so the loop finds the first group that has children
            // before one child is bound.
            int group = 0;
            while (cities.getChildrenCount(group) == 0) group++;
            assertNotNull(cities.getChildView(group, 0, true, null, parent));
        }

        // the offline data pages are phone only
        activity.downloadView.initView();
        NaviDataEntity data = new NaviDataEntity();
        data.dataId = "cn.test";
        data.name = "测试";
        data.downloads = new NaviDataEntity.NaviDataDownload[0];
        // The same entity, built with -300, serves the city list and the downloaded list. The
        // management list gets a second entity built with -200 and a ListViewForScrollView as its
        // parent.
        List<DownloadDataEntity> entities = Collections.singletonList(new DownloadDataEntity(-300, data));
        row(new DownloadCityListAdapter(activity, entities, parent), 0);
        row(new DownloadedManagementListAdapter(activity, entities), 0);
        row(new DownloadManagementListAdapter(activity, Collections.singletonList(new DownloadDataEntity(-200, data)),
                new ListViewForScrollView(activity)), 0);
    }
}
