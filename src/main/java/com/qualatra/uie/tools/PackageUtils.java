/*
 * Reads the versionCode and versionName of the app's own package through PackageManager. If the
 * lookup fails, the exception is logged and a fallback value is returned.
 */
package com.qualatra.uie.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.qualatra.uie.tools.log.LogUtils;

public final class PackageUtils {
  
  private static final String TAG = "PackageUtils";

  private PackageUtils() {}
  
  /**
   * 获取versionCode
   * @param context
   * @return 如果获取失败，返回0
   */
  public static int getVersionCode(Context context) {
    int ret = 0;
    try {
      // The flags value 0 requests only the basic PackageInfo fields, which is all the version
      // fields need.
      PackageInfo pi = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), 0);
      ret = pi.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      LogUtils.e(TAG, e);
    }
    return ret;
  }

  /**
   * 获取版本名
   * @param context
   * @return versionName，如果获取失败，返回null
   */
  public static String getVersionName(Context context)  {
	  // The fallback here is null rather than an empty string, so callers must check for null.
	  String   version = null;
	    try {
			PackageInfo pi = context.getPackageManager()
			      .getPackageInfo(context.getPackageName(), 0);
			version = pi.versionName;
			
		} catch (PackageManager.NameNotFoundException e) {
			 LogUtils.e(TAG, e);
		}
	    return version;
     
  }
}
