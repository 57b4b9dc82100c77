/*
 * Builds the two category lists used by nearby search on the map screen and opens the category
 * picker with the grouped one. init fills two lists: a flat list of eight home-screen entries and
 * a list of five groups, each group pairing a localized title with its own list of entries. Every
 * entry pairs a localized label with an int array read from resources. showAroundView hands the
 * grouped list to the around-select view, through the presenter when one has been set and
 * otherwise through the activity. The lists live in fields and are handed out by the getters, so
 * generation must run before either list is read or shown.
 */
package com.qualatra.uie.map.controller;

import com.qualatra.uie.R;
import com.qualatra.uie.base.AroundTypeBean;
import com.qualatra.uie.base.PoiSearchBean;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.map.ui.MapPresenter;

import java.util.ArrayList;
import java.util.List;

/**
 * 新建一个类来控制附近搜索得到的俩个list
 *
 */

public class NewAroundTypeController {
    /**
     * Flat list for the home search row; null until generatePoiSearchBeanList first runs.
     */
    private List<PoiSearchBean> poiSearchBeanList;
    /**
     * Grouped list shown after "more"; each element holds a title and its own list of entries, and
     * the field is null until generateAroundTypeBeen runs.
     */
    private List<AroundTypeBean> aroundTypeBeen;
    /**
     * Supplies every string and int array used to build entries and is the fallback target for
     * showAroundView, so it must be non-null before any generate call.
     */
    private MapActivity mapActivity;
    /**
     * Optional; when set, showAroundView routes through it instead of the activity.
     */
    private MapPresenter mapPresenter;

    public NewAroundTypeController(MapActivity activity) {
        mapActivity = activity;
    }

    public void setMapPresenter(MapPresenter mapPresenter) {
        this.mapPresenter = mapPresenter;
    }

    /**
     * Returns the field itself, not a copy, so caller changes show up in later calls and in
     * showAroundView; null before generation.
     */
    public List<PoiSearchBean> getPoiSearchBeanList() {
        return poiSearchBeanList;
    }

    public List<AroundTypeBean> getAroundTypeBeen() {
        return aroundTypeBeen;
    }

    /**
     * Each list is created only when its field is null, and entries are then appended, so a second
     * init call adds a second full set to both lists.
     */
    public void init() {
        generatePoiSearchBeanList();
        generateAroundTypeBeen();
    }

    /**
     * 生成首页搜索的list
     */
    public void generatePoiSearchBeanList() {
        // Creates the list lazily but never clears it; each call appends eight more entries.
        if (poiSearchBeanList == null) {
            poiSearchBeanList = new ArrayList<>();
        }
        // Every entry is built the same way: a label from a string resource plus the int array
        // from the array resource of the same name.
        PoiSearchBean poiSearchBean = new PoiSearchBean(mapActivity.getString(R.string.Restaurant),
                mapActivity.getResources().getIntArray(R.array.Restaurant));
        poiSearchBeanList.add(poiSearchBean);
        PoiSearchBean poiSearchBean1 = new PoiSearchBean(mapActivity.getString(R.string.Grogshop),
                mapActivity.getResources().getIntArray(R.array.Grogshop));
        poiSearchBeanList.add(poiSearchBean1);
        PoiSearchBean poiSearchBean2 = new PoiSearchBean(mapActivity.getString(R.string.Scenic_spots),
                mapActivity.getResources().getIntArray(R.array.Scenic_spots));
        poiSearchBeanList.add(poiSearchBean2);
        PoiSearchBean poiSearchBean3 = new PoiSearchBean(mapActivity.getString(R.string.Bank),
                mapActivity.getResources().getIntArray(R.array.Bank));
        poiSearchBeanList.add(poiSearchBean3);
        PoiSearchBean poiSearchBean4 = new PoiSearchBean(mapActivity.getString(R.string.Gas_station),
                mapActivity.getResources().getIntArray(R.array.Gas_station));
        poiSearchBeanList.add(poiSearchBean4);
        PoiSearchBean poiSearchBean5 = new PoiSearchBean(mapActivity.getString(R.string.Park),
                mapActivity.getResources().getIntArray(R.array.Park));
        poiSearchBeanList.add(poiSearchBean5);
        PoiSearchBean poiSearchBean6 = new PoiSearchBean(mapActivity.getString(R.string.Bus_Station),
                mapActivity.getResources().getIntArray(R.array.Bus_Station));
        poiSearchBeanList.add(poiSearchBean6);
        // The last home entry carries a null array instead of a resource array, so anything
        // reading the arrays of this list meets null at index 7.
        PoiSearchBean poiSearchBean7 = new PoiSearchBean(mapActivity.getString(R.string.search_around), null);
        poiSearchBeanList.add(poiSearchBean7);
    }

    /**
     * 生成在“点击更多”后的list
     */
    public void generateAroundTypeBeen(){
        // Follows the same append-without-clearing rule as the home list, so each call adds five
        // more groups.
        if (aroundTypeBeen == null) {
            aroundTypeBeen = new ArrayList<>();
        }
        //餐饮
        List<PoiSearchBean> poiSearchBeanList = new ArrayList<>();
        PoiSearchBean poiSearchBean = new PoiSearchBean(mapActivity.getString(R.string.Chinese_Food),
                mapActivity.getResources().getIntArray(R.array.Chinese_Food));
        poiSearchBeanList.add(poiSearchBean);
        PoiSearchBean poiSearchBean1 = new PoiSearchBean(mapActivity.getString(R.string.Western_Food),
                mapActivity.getResources().getIntArray(R.array.Western_Food));
        poiSearchBeanList.add(poiSearchBean1);
        PoiSearchBean poiSearchBean2 = new PoiSearchBean(mapActivity.getString(R.string.Dessert),
                mapActivity.getResources().getIntArray(R.array.Dessert));
        poiSearchBeanList.add(poiSearchBean2);
        PoiSearchBean poiSearchBean3 = new PoiSearchBean(mapActivity.getString(R.string.Coffee),
                mapActivity.getResources().getIntArray(R.array.Coffee));
        poiSearchBeanList.add(poiSearchBean3);
        PoiSearchBean poiSearchBean4 = new PoiSearchBean(mapActivity.getString(R.string.Snack_food),
                mapActivity.getResources().getIntArray(R.array.Snack_food));
        poiSearchBeanList.add(poiSearchBean4);
        PoiSearchBean poiSearchBean5 = new PoiSearchBean(mapActivity.getString(R.string.Korean_Food),
                mapActivity.getResources().getIntArray(R.array.Korean_Food));
        poiSearchBeanList.add(poiSearchBean5);
        // Group 0 takes its title from R.string.food and holds six entries.
        AroundTypeBean aroundTypeBean = new AroundTypeBean(mapActivity.getString(R.string.food), poiSearchBeanList);
        aroundTypeBeen.add(aroundTypeBean);

        //住宿
        List<PoiSearchBean> poiSearchBeanList1 = new ArrayList<>();
        PoiSearchBean poiSearchBean6 = new PoiSearchBean(mapActivity.getString(R.string.Hotel),
                mapActivity.getResources().getIntArray(R.array.Hotel));
        poiSearchBeanList1.add(poiSearchBean6);
        PoiSearchBean poiSearchBean7 = new PoiSearchBean(mapActivity.getString(R.string.Apartment),
                mapActivity.getResources().getIntArray(R.array.Apartment));
        poiSearchBeanList1.add(poiSearchBean7);
        PoiSearchBean poiSearchBean8 = new PoiSearchBean(mapActivity.getString(R.string.Hostel),
                mapActivity.getResources().getIntArray(R.array.Hostel));
        poiSearchBeanList1.add(poiSearchBean8);
        PoiSearchBean poiSearchBean9 = new PoiSearchBean(mapActivity.getString(R.string.Five_Star),
                mapActivity.getResources().getIntArray(R.array.Five_Star));
        poiSearchBeanList1.add(poiSearchBean9);
        PoiSearchBean poiSearchBean10 = new PoiSearchBean(mapActivity.getString(R.string.Four_Star),
                mapActivity.getResources().getIntArray(R.array.Four_Star));
        poiSearchBeanList1.add(poiSearchBean10);
        PoiSearchBean poiSearchBean11 = new PoiSearchBean(mapActivity.getString(R.string.Three_Star),
                mapActivity.getResources().getIntArray(R.array.Three_Star));
        poiSearchBeanList1.add(poiSearchBean11);
        // The lodging group reuses the Grogshop string as its title, the same label as the second
        // home entry.
        AroundTypeBean aroundTypeBean1 = new AroundTypeBean(mapActivity.getString(R.string.Grogshop), poiSearchBeanList1);
        aroundTypeBeen.add(aroundTypeBean1);

        //娱乐
        List<PoiSearchBean> poiSearchBeanList2 = new ArrayList<>();
        PoiSearchBean poiSearchBean12 = new PoiSearchBean(mapActivity.getString(R.string.Cinema),
                mapActivity.getResources().getIntArray(R.array.Cinema));
        poiSearchBeanList2.add(poiSearchBean12);
        PoiSearchBean poiSearchBean13 = new PoiSearchBean(mapActivity.getString(R.string.KTV),
                mapActivity.getResources().getIntArray(R.array.KTV));
        poiSearchBeanList2.add(poiSearchBean13);
        PoiSearchBean poiSearchBean14 = new PoiSearchBean(mapActivity.getString(R.string.Bar),
                mapActivity.getResources().getIntArray(R.array.Bar));
        poiSearchBeanList2.add(poiSearchBean14);
        PoiSearchBean poiSearchBean15 = new PoiSearchBean(mapActivity.getString(R.string.Gym),
                mapActivity.getResources().getIntArray(R.array.Gym));
        poiSearchBeanList2.add(poiSearchBean15);
        PoiSearchBean poiSearchBean16 = new PoiSearchBean(mapActivity.getString(R.string.Bath),
                mapActivity.getResources().getIntArray(R.array.Bath));
        poiSearchBeanList2.add(poiSearchBean16);
        // Scenic_spots also appears in the home list; the two entries are separate objects built
        // from the same resources.
        PoiSearchBean poiSearchBean17 = new PoiSearchBean(mapActivity.getString(R.string.Scenic_spots),
                mapActivity.getResources().getIntArray(R.array.Scenic_spots));
        poiSearchBeanList2.add(poiSearchBean17);
        AroundTypeBean aroundTypeBean2 = new AroundTypeBean(mapActivity.getString(R.string.amusement), poiSearchBeanList2);
        aroundTypeBeen.add(aroundTypeBean2);

        //交通
        List<PoiSearchBean> poiSearchBeanList3 = new ArrayList<>();
        // The transport group holds seven entries, one more than any other group; Bus_Station,
        // Gas_station and Park repeat entries from the home list.
        PoiSearchBean poiSearchBean18 = new PoiSearchBean(mapActivity.getString(R.string.Metro_Station),
                mapActivity.getResources().getIntArray(R.array.Metro_Station));
        poiSearchBeanList3.add(poiSearchBean18);
        PoiSearchBean poiSearchBean19 = new PoiSearchBean(mapActivity.getString(R.string.Bus_Station),
                mapActivity.getResources().getIntArray(R.array.Bus_Station));
        poiSearchBeanList3.add(poiSearchBean19);
        PoiSearchBean poiSearchBean20 = new PoiSearchBean(mapActivity.getString(R.string.Gas_station),
                mapActivity.getResources().getIntArray(R.array.Gas_station));
        poiSearchBeanList3.add(poiSearchBean20);
        PoiSearchBean poiSearchBean21 = new PoiSearchBean(mapActivity.getString(R.string.Park),
                mapActivity.getResources().getIntArray(R.array.Park));
        poiSearchBeanList3.add(poiSearchBean21);
        PoiSearchBean poiSearchBean22 = new PoiSearchBean(mapActivity.getString(R.string.Repair),
                mapActivity.getResources().getIntArray(R.array.Repair));
        poiSearchBeanList3.add(poiSearchBean22);
        PoiSearchBean poiSearchBean23 = new PoiSearchBean(mapActivity.getString(R.string.FourS_stores),
                mapActivity.getResources().getIntArray(R.array.FourS_stores));
        poiSearchBeanList3.add(poiSearchBean23);
        PoiSearchBean poiSearchBean24 = new PoiSearchBean(mapActivity.getString(R.string.Charging_Point),
                mapActivity.getResources().getIntArray(R.array.Charging_Point));
        poiSearchBeanList3.add(poiSearchBean24);
        AroundTypeBean aroundTypeBean3 = new AroundTypeBean(mapActivity.getString(R.string.transportation),poiSearchBeanList3);
        aroundTypeBeen.add(aroundTypeBean3);

        //服务
        List<PoiSearchBean> poiSearchBeanList4 = new ArrayList<>();
        PoiSearchBean poiSearchBean25 = new PoiSearchBean(mapActivity.getString(R.string.Supermarket),
                mapActivity.getResources().getIntArray(R.array.Supermarket));
        poiSearchBeanList4.add(poiSearchBean25);
        PoiSearchBean poiSearchBean26 = new PoiSearchBean(mapActivity.getString(R.string.Drugstore),
                mapActivity.getResources().getIntArray(R.array.Drugstore));
        poiSearchBeanList4.add(poiSearchBean26);
        PoiSearchBean poiSearchBean27 = new PoiSearchBean(mapActivity.getString(R.string.ATM),
                mapActivity.getResources().getIntArray(R.array.ATM));
        poiSearchBeanList4.add(poiSearchBean27);
        PoiSearchBean poiSearchBean28 = new PoiSearchBean(mapActivity.getString(R.string.Hospital),
                mapActivity.getResources().getIntArray(R.array.Hospital));
        poiSearchBeanList4.add(poiSearchBean28);
        PoiSearchBean poiSearchBean29 = new PoiSearchBean(mapActivity.getString(R.string.Shopping),
                mapActivity.getResources().getIntArray(R.array.Shopping));
        poiSearchBeanList4.add(poiSearchBean29);
        PoiSearchBean poiSearchBean30 = new PoiSearchBean(mapActivity.getString(R.string.Lavatory),
                mapActivity.getResources().getIntArray(R.array.Lavatory));
        poiSearchBeanList4.add(poiSearchBean30);
        // Service is the fifth and last group, at index 4, and group order here is the order
        // showParentAdapter receives.
        AroundTypeBean aroundTypeBean4 = new AroundTypeBean(mapActivity.getString(R.string.service), poiSearchBeanList4);
        aroundTypeBeen.add(aroundTypeBean4);
    }

    /**
     * 展示首页的附近的view
     */
    public void showAroundView() {
        // The presenter and activity paths run the same four steps; the presenter path is taken
        // whenever setMapPresenter has been given a non-null value.
        if (mapPresenter != null) {
            // Runs first because the next line calls showParentAdapter on the aroundSelectView
            // field.
            mapPresenter.initAroundSelectView();
            // Passes the field directly, so the value is null if generateAroundTypeBeen has not
            // run.
            mapPresenter.aroundSelectView.showParentAdapter(aroundTypeBeen);
            // The keyboard is hidden only when this check with arguments 0 and true passes; the
            // view change to 10 happens either way.
            if (mapPresenter.viewChangeController.isSameGoAroundFrom(0, true)) {
                mapPresenter.hideKeyboard();
            }
            mapPresenter.viewChange(10);
        } else {
            // Repeats the same sequence against the activity, used when no presenter is set.
            mapActivity.initAroundSelectView();
            mapActivity.aroundSelectView.showParentAdapter(aroundTypeBeen);
            if (mapActivity.viewChangeController.isSameGoAroundFrom(0, true)) {
                mapActivity.hideKeyboard();
            }
            mapActivity.viewChange(10);
        }
    }
}
