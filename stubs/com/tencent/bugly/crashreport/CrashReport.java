// Stand-in for the Bugly crash-report SDK (a cloud service). It keeps the settings it is given
// and sends nothing; crashes are still written to the log file by CrashHandler.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {

    public static class UserStrategy {
        private boolean uploadProcess = true;

        public UserStrategy(Context context) {
        }

        public void setUploadProcess(boolean uploadProcess) {
            this.uploadProcess = uploadProcess;
        }

        public boolean isUploadProcess() {
            return uploadProcess;
        }
    }

    /**
     * Logs that reporting was set up for appId; no report ever leaves the device.
     */
    public static void initCrashReport(Context context, String appId, boolean isDebug, UserStrategy strategy) {
        Log.i("CrashReport", "crash reporting for " + appId + " stays local (upload process: "
                + (strategy == null || strategy.isUploadProcess()) + ")");
    }
}
