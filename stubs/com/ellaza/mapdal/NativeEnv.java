// Stand-in for the map SDK's native environment (com.ellaza.mapdal.NativeEnv). There is no licence service
// here, so the SDK key check always fails (301, no verification possible) and the data check reports 8
// (data not authorised); both are reported on the main thread, as the engine does.
package com.ellaza.mapdal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class NativeEnv {
    public static final int SDK_AUTH_UNVERIFIABLE = 301;
    public static final int DATA_NOT_AUTHORIZED = 8;

    public interface AuthCallback {
        void onDataAuthComplete(int errorCode);

        void onSdkAuthComplete(int errorCode);
    }

    public static void init(Context context, final NativeEnvParams envParams) {
        if (envParams.authCallback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    envParams.authCallback.onDataAuthComplete(DATA_NOT_AUTHORIZED);
                    envParams.authCallback.onSdkAuthComplete(SDK_AUTH_UNVERIFIABLE);
                }
            });
        }
    }

    /** Ends the environment, and with it the SDK's speech. */
    public static void cleanup() {
        TTSManager.cleanup();
    }

    public static void enforceMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("must be called on the main thread");
        }
    }
}
