/*
 * Reads values from the app's manifest meta-data through one process-wide instance. init must run
 * first with a non-null Context: it builds the instance once, and later calls do nothing. Until
 * then getInstance throws. Each getter returns the caller's default when the application info
 * could not be loaded.
 */
package uie.multiaccess.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import uie.multiaccess.util.AppLog;

public class MetaDataReader {

    private static MetaDataReader instance;

    private ApplicationInfo appInfo;


    /**
     * @return  Return the Singleton instance of this MetaDataReader
     */
    public static MetaDataReader getInstance() {
        // A RuntimeException here means init has not yet run in this process.
        if (instance == null)
            throw new RuntimeException("Must call init before call getInstance");
        return instance;
    }

    public static synchronized void init(Context context)
    {
        if (instance == null)
            instance = new MetaDataReader(context);
    }


    public String getString(String key, String defaultValue)
    {
        // appInfo stays null only when the package lookup in the constructor failed.
        return appInfo != null ? appInfo.metaData.getString(key, defaultValue) : defaultValue;
    }


    public int getInt(String key, int defaultValue)
    {
        return appInfo != null ? appInfo.metaData.getInt(key, defaultValue) : defaultValue;
    }


    public boolean getBoolean(String key, boolean defaultValue)
    {
        return appInfo != null ? appInfo.metaData.getBoolean(key, defaultValue) : defaultValue;
    }


    private MetaDataReader(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }

        if (appInfo == null) {
            try {
                PackageManager pm = context.getPackageManager();
                appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException nnfe){
                AppLog.errorException(nnfe);
            }
        }
    }
}
