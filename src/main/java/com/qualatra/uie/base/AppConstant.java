/*
 * Holds app-wide search defaults and keys, and saves and restores the last known location.
 * saveSharedGPSLocation writes the activity's locationPoint and the AppConfig city name and id
 * through ShareUtil. readShareGPSLocation reads them back, falling back to the Beijing defaults,
 * and pushes the point into the activity, SEARCH_DEFAULT_CITYPOINT and MapConfig.centerPoint. The
 * remaining helpers read and write single values in the SharedPreferences file named by
 * SHARE_FILE_NAME.
 */
package com.qualatra.uie.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;

import com.qualatra.uie.base.map.MapConfig;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.tools.LogUtil;
import com.qualatra.uie.tools.ShareUtil;

public class AppConstant {
    private static final String SHARE_FILE_NAME = "UIE";

    private static final String SHARED_GPS_LONGITUDE = "shared_gps_longitude";
    private static final String SHARED_GPS_LATITUDE = "shared_gps_latitude";
    private static final String SHARED_GPS_CITYNAME = "shared_gps_cityname";
    private static final String SHARED_GPS_CITYID = "shared_gps_cityid";
    public static final String SEARCH_DEFAULT_PROVINCE = "北京市";
    public static final String SEARCH_DEFAULT_CITYNAME = "北京市";
    public static final int SEARCH_DEFAULT_CITYID = 1;
    public static final String SEARCH_BY_KEY_TEXT = "酒店";
    public static final String SEARCH_BY_NEAR_TEXT = "酒店";
    public static final String SEARCH_BY_TYPE_TEXT = "停车场";
    /**
     * The field is final but the Point is mutable: readShareGPSLocation overwrites it with set, so
     * after the first read this "default" holds the last stored location. x carries longitude and
     * y latitude, as the save and read methods use them.
     */
    public static final Point SEARCH_DEFAULT_CITYPOINT = new Point(11639750, 3990800);

    public static final String FIRST_START_APP = "first_Start_App";
    public static final String KEY = "YOUR_LICENSE_KEY";


    /**
     * activity.locationPoint must be non-null here, or reading its x throws a NullPointerException
     * before anything is saved.
     */
    public static void saveSharedGPSLocation(MapActivity activity) {
        ShareUtil.saveInt(SHARED_GPS_LONGITUDE, activity.locationPoint.x, activity);
        ShareUtil.saveInt(SHARED_GPS_LATITUDE, activity.locationPoint.y, activity);

        ShareUtil.saveString(SHARED_GPS_CITYNAME, AppConfig.cityname, activity);
        ShareUtil.saveInt(SHARED_GPS_CITYID, AppConfig.cityid, activity);

        LogUtil.saveLog("AppConstant", " saveSharedGPSLocation save " + AppConfig.cityname + " id " + AppConfig.cityid
                + "[" + activity.locationPoint.x + ":" + activity.locationPoint.y + "]");
    }

    public static void readShareGPSLocation(MapActivity activity) {
        // When no location was ever saved, the defaults apply: the default city name, city id 1
        // and SEARCH_DEFAULT_CITYPOINT's coordinates.
        AppConfig.cityname = ShareUtil.getString(SHARED_GPS_CITYNAME, SEARCH_DEFAULT_CITYNAME, activity);
        AppConfig.cityid = ShareUtil.getInt(SHARED_GPS_CITYID, SEARCH_DEFAULT_CITYID, activity);

        // The fallback reads SEARCH_DEFAULT_CITYPOINT before the set below changes it, so this
        // order must be kept.
        int mLang = ShareUtil.getInt(SHARED_GPS_LONGITUDE, SEARCH_DEFAULT_CITYPOINT.x, activity);
        int mLat = ShareUtil.getInt(SHARED_GPS_LATITUDE, SEARCH_DEFAULT_CITYPOINT.y, activity);

        activity.locationPoint = new Point(mLang, mLat);
        SEARCH_DEFAULT_CITYPOINT.set(mLang, mLat);
        // MapConfig.centerPoint and activity.locationPoint now refer to the same Point object, so
        // changing one in place changes the other.
        MapConfig.centerPoint = activity.locationPoint;

        LogUtil.saveLog("LocationController", " readShareGPSLocation read " + AppConfig.cityname + " id " + AppConfig.cityid
                + "[" + mLang + ":" + mLat + "]");
    }

    /**
     * Each call opens a new editor, and nothing it holds is stored until the caller calls apply or
     * commit on it.
     */
    public static SharedPreferences.Editor writeValue(Context context) {
        SharedPreferences shared_value = context.getSharedPreferences(SHARE_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared_value.edit();
        return editor;
    }

    public static SharedPreferences readValue(Context context) {
        SharedPreferences shared_value = context.getSharedPreferences(SHARE_FILE_NAME, Context.MODE_PRIVATE);
        return shared_value;
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = writeValue(context);
        editor.putBoolean(key, value);
        // apply updates the in-memory preferences at once and writes to disk in the background,
        // without reporting failure.
        editor.apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        SharedPreferences settings = readValue(context);
        return settings.getBoolean(key, defValue);
    }

    public static void saveInt(Context context, String key, int value) {
        SharedPreferences.Editor editor = writeValue(context);
        editor.putInt(key, value);
        editor.apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        SharedPreferences settings = readValue(context);
        // If the key holds a value of another type, SharedPreferences.getInt throws
        // ClassCastException instead of returning defValue.
        return settings.getInt(key, defValue);
    }


    public static void saveString(Context context, String key, String value) {
        SharedPreferences.Editor editor = writeValue(context);
        editor.putString(key, value);
        editor.apply();
    }

    public static String getString(Context context, String key, String defValue) {
        SharedPreferences settings = readValue(context);
        return settings.getString(key, defValue);
    }

}
