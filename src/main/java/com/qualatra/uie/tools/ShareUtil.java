/*
 * Static get and put helpers over one private preferences file, which each call looks up again
 * through the context. Writes use apply, so memory updates at once and the disk write happens in
 * the background without reporting failure.
 */
package com.qualatra.uie.tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings kept in the SharedPreferences file named by ToolsConfig.SHARE_NAME.
 */
public class ShareUtil {

	private static SharedPreferences getShared(Context context) {
		// MODE_PRIVATE keeps the file readable only by this app.
		return context.getSharedPreferences(ToolsConfig.SHARE_NAME, Context.MODE_PRIVATE);
	}

	public static void saveInt(String key, int value, Context context) {
		getShared(context).edit().putInt(key, value).apply();
	}

	public static void saveString(String key, String value, Context context) {
		getShared(context).edit().putString(key, value).apply();
	}

	public static void saveBoolean(String key, boolean value, Context context) {
		getShared(context).edit().putBoolean(key, value).apply();
	}

	public static int getInt(String key, int defValue, Context context) {
		return getShared(context).getInt(key, defValue);
	}

	public static String getString(String key, String defValue, Context context) {
		return getShared(context).getString(key, defValue);
	}

	public static boolean getBoolean(String key, boolean defValue, Context context) {
		return getShared(context).getBoolean(key, defValue);
	}

	/**
	 * This tells a key that was stored apart from one that is missing, which the getters cannot do
	 * because they return the default for both.
	 */
	public static boolean contains(Context context, String key) {
		return getShared(context).contains(key);
	}
}
