// Stand-in for the map SDK's start-up parameters (com.ellaza.mapdal.NativeEnvParams).
package com.ellaza.mapdal;

public class NativeEnvParams {
    public String appPath;
    public String appName;
    public int dpi;
    public String key;
    public NativeEnv.AuthCallback authCallback;

    public NativeEnvParams(String appPath, String appName, int dpi, String key, NativeEnv.AuthCallback authCallback) {
        this.appPath = appPath;
        this.appName = appName;
        this.dpi = dpi;
        this.key = key;
        this.authCallback = authCallback;
    }
}
