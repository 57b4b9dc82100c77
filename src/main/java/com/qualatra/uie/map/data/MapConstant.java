/*
 * Saves and reads the current city name and id through the shared-preference reader and editor
 * that AppConstant.readValue and writeValue return. It also defines the preference key strings for
 * the city and for home, company and three address entries.
 */
package com.qualatra.uie.map.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.qualatra.uie.base.AppConstant;

public class MapConstant {
	public static final String KEY_CITYNAME	 									= "key_cityname";
	public static final String KEY_CITYID											= "key_cityid";
	public static final String KEY_SET_HOME									 	= "key_set_home";
	public static final String KEY_SET_COMPANY						 				= "key_set_company";
	public static final String KEY_SET_ADDRESS_1 						 			= "key_set_address_1";
	public static final String KEY_SET_ADDRESS_2 						 			= "key_set_address_2";
	public static final String KEY_SET_ADDRESS_3 						 			= "key_set_address_3";
	
	/**
	 * apply() updates the in-memory preferences at once and writes them to disk in the background,
	 * so a getCityName right after this call already sees the new name.
	 */
	public static void saveCityName(Context context, String cityName){
		SharedPreferences.Editor editor = AppConstant.writeValue(context);
		editor.putString(KEY_CITYNAME, cityName);
		editor.apply();
	}
	
	/**
	 * The cityName argument is only the fallback returned when no name is stored yet; it is never
	 * written.
	 */
	public static String getCityName(Context context, String cityName){
		return AppConstant.readValue(context).getString(KEY_CITYNAME, cityName);
	}
	
	public static void saveCityId(Context context, int cityId){
		SharedPreferences.Editor editor = AppConstant.writeValue(context);
		editor.putInt(KEY_CITYID, cityId);
		editor.apply();
	}
	
	/**
	 * As with getCityName, cityId is only the default returned when nothing has been saved under
	 * KEY_CITYID.
	 */
	public static int getCityId(Context context, int cityId){
		return AppConstant.readValue(context).getInt(KEY_CITYID, cityId);
	}
}
