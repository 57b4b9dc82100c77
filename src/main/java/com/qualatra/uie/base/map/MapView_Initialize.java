/*
 * Lazily created singleton that builds NIMapView instances centred on a stored point. init records
 * the activity and resets the centre to MapConfig.centerPoint. createMapView applies that centre
 * to a new view.
 */
package com.qualatra.uie.base.map;

import android.app.Activity;
import android.graphics.Point;

import com.ellaza.map.MapState;
import com.qualatra.uie.tools.log.LogUtils;

import java.io.Serializable;

/**
 * 描述：地图视图初始化类
 */
public class MapView_Initialize implements Serializable {
    private static final String TAG = "MapViewDemo";
    public static MapState mapState = null;
    public static String mapStyle = "day";
    public static boolean inited = false;
    private Activity activity;
    private Point centerPoint = null;

    private MapView_Initialize() {
    }

    public static MapView_Initialize getInstance() {
        return MapView_Initialize_Holder.mapViewInstance;
    }

    /**
     * Makes deserialization return the existing singleton instead of a second copy.
     */
    private Object readResolve() {
        return getInstance();
    }

    public void init(Activity activity) {
        this.activity = activity;
        setCenterPoint(null);
    }

    public Point getCenterPoint() {
        return centerPoint;
    }

    /**
     * A null argument falls back to MapConfig.centerPoint, which shares the same Point object
     * rather than a copy.
     */
    public void setCenterPoint(Point centerPoint) {
        if (null == centerPoint) {
            this.centerPoint = MapConfig.centerPoint;
        } else {
            this.centerPoint = centerPoint;
        }
    }

    /**
     * Returns null when constructing the view or setting its centre throws, so callers must check
     * the result.
     */
    public NIMapView createMapView(Activity activity, MapState mapState) {
        NIMapView mapView = null;
        try {
            mapView = new NIMapView(activity);
            mapView.setMapCenter(getCenterPoint());
		} catch (Exception e) {
			LogUtils.e("hg", e);
			mapView = null;
		}
        return mapView;
    }

    /**
     * The JVM initialises this holder class on the first getInstance call, creating exactly one
     * instance even under concurrent first calls.
     */
    public static class MapView_Initialize_Holder {
        static final MapView_Initialize mapViewInstance = new MapView_Initialize();
    }

}
