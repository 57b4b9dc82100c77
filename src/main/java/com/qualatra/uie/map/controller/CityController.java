/*
 * Reads the province and city tree from WorldManager. It lists a node's children, builds the
 * activity's name-to-id map and looks up ids by name. resetSearchCity stores the chosen city in
 * AppConfig, can recenter the map, and updates the city text on the presenter's search view when a
 * presenter is set, or on the activity's view otherwise.
 */
package com.qualatra.uie.map.controller;

import android.graphics.Point;
import android.text.TextUtils;

import com.ellaza.mapdal.WmrObject;
import com.ellaza.mapdal.WorldManager;
import com.qualatra.uie.base.AppConfig;
import com.qualatra.uie.base.map.MapView_Initialize;
import com.qualatra.uie.base.map.NIMapView;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.map.ui.MapPresenter;
import com.qualatra.uie.tools.log.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CityController {

    private static final String TAG = "CityController";

    private MapActivity mapActivity;

    private MapPresenter mapPresenter;

    public CityController(MapActivity mapActivity)
    {
        this.mapActivity = mapActivity;
    }

    public void setMapPresenter(MapPresenter mapPresenter) {
        this.mapPresenter = mapPresenter;
    }

    /**
     * The root's children are read through queryCityList, so the root's own name also goes through
     * the isZhixia check.
     */
    public List<WmrObject> queryProvinceList() {
        WorldManager wmr = WorldManager.getInstance();
        List<WmrObject> list = queryCityList(wmr.getRoot());
        return list;
    }

    public void resetSearchCity(String cityname, int cityId, Point point,NIMapView mMapView,boolean bUpdateMapCenter) {
        AppConfig.cityname = cityname;
        AppConfig.cityid = cityId;
        AppConfig.cityPoint = point;
        // The center is set in three places: the initializer, the renderer's world center and the
        // view. mMapView is only used when bUpdateMapCenter is true.
        if(bUpdateMapCenter)
        {
            MapView_Initialize.getInstance().setCenterPoint(point);
            mMapView.getMapRenderer().setWorldCenter(point);
            mMapView.setMapCenter(point);
        }
        // If a presenter is set but its searchMainView is null, no text is updated at all; the
        // activity's view is only used when no presenter is set.
        if (mapPresenter != null) {
            if (mapPresenter.searchMainView != null) {
                mapPresenter.searchMainView.updateCityText(cityname);
            }
        } else {
            if (mapActivity.searchMainView != null) {
                mapActivity.searchMainView.updateCityText(cityname);
            }
        }

    }

    /**
     * 是否为直辖市
     */
    public boolean isZhixia(String name) {

        // Exact, case-sensitive match against each entry of AppConfig.zhixia; the loop stops at
        // the first hit.
        boolean isZhixia = false;
        for (int j=0;j<AppConfig.zhixia.length;j++) {
            if(AppConfig.zhixia[j].equals(name))
            {
                LogUtils.v(TAG, "UIE COME  is zhixia cityID===" + name);
                isZhixia=true;
                break;
            }
        }

        return isZhixia;
    }

    public List<WmrObject> queryCityList(int cityID) {
        List<WmrObject> provinceList = new ArrayList<WmrObject>();
        WmrObject childObj;
        WmrObject obj;
        LogUtils.v(TAG, "UIE COME queryCityList isZhixia ");
        obj = new WmrObject(cityID);
        boolean iszhixia = isZhixia(obj.chsName);//true:是直辖市
        // Names found by isZhixia, and the id -1, produce an empty list, so those nodes are
        // treated as having no children.
        if (iszhixia||cityID==-1) {
            return provinceList;
        }
        // Walks the siblings from the first child until the id -1 comes back; each child becomes
        // one list entry, in tree order.
        int childId = obj.getFirstChildIdWithVirtualNode(false);
        while (childId != -1) {
            childObj = new WmrObject(childId);
            provinceList.add(childObj);
            childId = childObj.getNextSiblingId();
        }

        return provinceList;
    }

    public void initCityNameIds() {
        // Each call replaces the whole map. Provinces and cities share one map, so a repeated name
        // keeps the id of the last node visited.
        mapActivity.cityNameIds = new HashMap<String, Integer>();
        WorldManager wm = WorldManager.getInstance();
        WmrObject root = new WmrObject(wm.getRoot());
        int provinceId = root.getFirstChildId();
        WmrObject province;
        int cityId;
        WmrObject city;
        while (provinceId != -1) {
            province = new WmrObject(provinceId);
            mapActivity.cityNameIds.put(province.chsName, province.getId());
            cityId = province.getFirstChildId();
            while (cityId != -1) {
                city = new WmrObject(cityId);
                mapActivity.cityNameIds.put(city.chsName, city.getId());
                cityId = city.getNextSiblingId();
            }
            provinceId = province.getNextSiblingId();
        }
    }

    /**
     * Returns -1 for a null or empty name, an unknown name, or before initCityNameIds has built
     * the map; this is the same sentinel the tree walks use.
     */
    public int getCityIdByCityName(String cityName) {
        if (!TextUtils.isEmpty(cityName) && mapActivity.cityNameIds != null
                && mapActivity.cityNameIds.containsKey(cityName)) {
            return mapActivity.cityNameIds.get(cityName);
        }
        return -1;
    }
}
