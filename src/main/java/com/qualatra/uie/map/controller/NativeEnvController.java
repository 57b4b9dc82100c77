/*
 * Initializes the native map environment. It builds NativeEnvParams from AppConfig's path, name
 * and density plus KEY and an authorization callback, passes them with the application context to
 * NativeEnv.init, and then initializes the WorldManager singleton. The SDK authorization callback
 * maps its error code to a message, sets isSDKAuthSucc on code 0, and tells the registered
 * listener whether the check succeeded. The data authorization callback only maps its code to a
 * message.
 */
package com.qualatra.uie.map.controller;

import android.content.Context;

import com.ellaza.mapdal.NativeEnv;
import com.ellaza.mapdal.NativeEnvParams;
import com.ellaza.mapdal.WorldManager;
import com.qualatra.uie.base.AppConfig;

/**
 * 描述：NativeEnvironment初始化
 */
public class NativeEnvController {
    private static final String TAG = NativeEnvController.class.getName();
    public static final String KEY = "YOUR_SDK_KEY";
    /**
     * Reset at the start of every init, so only the latest SDK callback decides success.
     */
    private boolean isSDKAuthSucc = false;
    private final static String AuthKey = "YOUR_AUTH_KEY";
    /**
     * Must be set before nativeEnvironmentInit, or the SDK authorization outcome reaches no one.
     */
    public LisenceListener lisenceListener;

    public interface LisenceListener {
        void onLisenceSuccess();
        void onLisenceFail();
    }

    public void setLisenceListener(LisenceListener lisenceListener) {
        this.lisenceListener = lisenceListener;
    }

    public void nativeEnvironmentInit(final Context context) {
        isSDKAuthSucc = false;
        NativeEnvParams params = new NativeEnvParams(
                AppConfig.mAppPath,
                AppConfig.mAppName,
                AppConfig.mDensityDpi, KEY, new NativeEnv.AuthCallback() {
            // 内部类：NativeEnvironment初始化授权验证回调
            @Override
            public void onDataAuthComplete(int errorCode) {
                // msg stays local to this callback; nothing else in this class reads it.
                String msg = null;
                switch (errorCode) {
                    case 0: {
                        msg = "数据授权成功";
                        break;
                    }
                    case 1:
                        msg = "设备ID读取错误";
                        break;
                    case 2:
                        msg = "授权文件IO错误";
                        break;
                    case 3:
                        msg = "授权文件格式错误";
                        break;
                    case 4:
                        msg = "授权文件不存在";
                        break;
                    case 5:
                        msg = "授权文件存在且有效，但是不是针对当前应用程序产品的";
                        break;
                    case 6:
                        msg = "授权文件与当前设备不匹配";
                        break;
                    case 7:
                        msg = "数据文件权限已经过期";
                        break;
                    case 8:
                        msg = "数据未授权";
                        break;
                    case 9:
                        msg = "其他错误";
                        break;
                }
            }

            @Override
            public void onSdkAuthComplete(int errorCode) {
                String msg = null;
                switch (errorCode) {
                    case 0: {
                        msg = "SDK验证通过";
                        isSDKAuthSucc = true;
                        break;
                    }
                    case 201: {
                        msg = "授权KEY不匹配";
                        break;
                    }
                    case 301: {
                        msg = "网络不可用，无法请求SDK验证";
                        break;
                    }
                    case 302: {
                        msg = "授权KEY已经过期";
                        break;
                    }
                    case 303: {
                        msg = "授权KEY是无效值，已经被注销";
                        break;
                    }
                    case 304: {
                        msg = "模块没有权限";
                        break;
                    }
                    case 305: {
                        msg = "SDK授权文件没有准备好";
                        break;
                    }
                    case 306: {
                        msg = "授权设备ID读取错误";
                        break;
                    }
                    case 307: {
                        msg = "SDK授权文件读取错误";
                        break;
                    }
                    case 308: {
                        msg = "SDK授权文件格式错误";
                        break;
                    }
                    case 309: {
                        msg = "设备码不匹配";
                        break;
                    }
                    case 400: {
                        msg = "其他错误";
                        break;
                    }
                    case 401: {
                        msg = "网络返回信息格式错误";
                        break;
                    }
                    case 402: {
                        msg = "授权KEY到达激活上线";
                        break;
                    }
                }

                // Success is decided by isSDKAuthSucc, which only case 0 sets; every other listed
                // code reports failure.
                if (null != msg && null != lisenceListener) {
                    if (isSDKAuthSucc) {
                        lisenceListener.onLisenceSuccess();
                    } else {
                        lisenceListener.onLisenceFail();
                    }
                }
            }
        });

        // The application context is passed rather than the caller's context, so the native
        // environment is not tied to that caller's lifetime. WorldManager is initialized right
        // after, in the same call.
        NativeEnv.init(context.getApplicationContext(), params);
        WorldManager.getInstance().init();
    }
}
