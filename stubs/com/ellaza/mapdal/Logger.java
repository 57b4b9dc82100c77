// Stand-in for the map SDK's logger (com.ellaza.mapdal.Logger): writes to logcat.
package com.ellaza.mapdal;

import android.util.Log;

public class Logger {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
