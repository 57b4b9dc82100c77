/*
 * Application subclass whose onCreate installs the crash handler, fills AppConfig with the storage
 * path, app name and screen density, and starts Bugly crash reporting with uploads limited to the
 * main process. If the manifest meta-data flag launchInstallCheck is true, it then compares the
 * stored version code with the installed one. An upgrade or downgrade drops and recreates every
 * greenDAO table in the "UIE" database. A first install or a launch at the same version only logs.
 * The protected hooks can be overridden by subclasses.
 */
package com.qualatra.uie.base;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.qualatra.uie.dao.DaoMaster;
import com.qualatra.uie.tools.CrashHandler;
import com.qualatra.uie.tools.PackageUtils;
import com.qualatra.uie.tools.ShareUtil;
import com.qualatra.uie.tools.log.LogUtils;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.greenrobot.greendao.database.Database;

public class UIEApplication extends Application {
    private static final String TAG = "UIEApplication";

    /**
     * 是否开启启动时的安装升级降级检查
     */
    private static final String LAUNCH_INSTALL_CHECK = "launchInstallCheck";
    /**
     * 存储安装检查的versionCode
     */
    private static final String VERSION_CODE = "versionCodeForCheck";

    @Override
    public void onCreate() {
        super.onCreate();
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext());
        // init sets AppConfig fields that other code reads, so it runs during onCreate before any
        // activity starts.
        init();
        Context context = this.getApplicationContext();
        // 获取当前包名
        String packageName = context.getPackageName();
        // 获取当前进程名
        String processName = getProcessName(android.os.Process.myPid());
        // 设置是否为上报进程
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
        // Only the process whose name equals the package name uploads reports; a null name,
        // returned when /proc cannot be read, is treated as the main process.
        strategy.setUploadProcess(processName == null || processName.equals(packageName));
        // 初始化Bugly
        CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", false, strategy);

//        app安装升级降级检查
        if(getBooleanMetaData(LAUNCH_INSTALL_CHECK, false)) {
            this.launchInstallCheck();
        }


    }

    /**
     * Returns defaultV when the application has no meta-data bundle, when the key is absent, or
     * when the package lookup fails.
     */
    public boolean getBooleanMetaData(String name, boolean defaultV) {
        try {
            ApplicationInfo appInfo = this.getPackageManager()
                    .getApplicationInfo(getPackageName(),
                            PackageManager.GET_META_DATA);
            if(appInfo.metaData != null) {
                defaultV = appInfo.metaData.getBoolean(name, defaultV);
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e(TAG, e);
        }

        return defaultV;
    }

    private void launchInstallCheck() {
        // The key's presence is what separates a first install from later launches, so the -1
        // default below is only a formality.
        if(ShareUtil.contains(this, VERSION_CODE)) {
            int oldVersionCode = ShareUtil.getInt(VERSION_CODE, -1, this);
            int versionCode = PackageUtils.getVersionCode(this);
            // Example: stored 5 and installed 7 calls onUpgrade, then stores 7; stored 7 and
            // installed 7 calls onReinstall and stores nothing, so that path runs on every later
            // launch at an unchanged version.
            if(oldVersionCode > versionCode) {
                this.onDowngrade(oldVersionCode, versionCode);
                ShareUtil.saveInt(VERSION_CODE, versionCode, this);
            } else if(oldVersionCode < versionCode) {
                this.onUpgrade(oldVersionCode, versionCode);
                ShareUtil.saveInt(VERSION_CODE, versionCode, this);
            } else if(oldVersionCode == versionCode) {
                this.onReinstall(versionCode);
            }
        } else {
            this.onInstall();
            // The version code is stored only after onInstall returns, so an exception in
            // onInstall leaves the key absent and the install path runs again on the next launch.
            ShareUtil.saveInt(VERSION_CODE, PackageUtils.getVersionCode(this), this);
        }

    }

    protected void onInstall() {
        LogUtils.d(TAG, "onInstall");
    }

    protected void onDowngrade(int oldVersionCode, int versionCode) {
        LogUtils.d(TAG, "onDowngrade");
        rebuildDB();
    }

    protected void onUpgrade(int oldVersionCode, int versionCode) {
        LogUtils.d(TAG, "onUpgrade");
        rebuildDB();
    }

    protected void onReinstall(int versionCode) {
        LogUtils.d(TAG, "reInstall");
    }

    /**
     * Drops the tables only if they exist, then creates them without that check, which works
     * because the drop has just removed them. Every stored row is lost.
     */
    private void rebuildDB() {
        Database db = new DaoMaster.DevOpenHelper(this, "UIE", null).getWritableDb();
        DaoMaster.dropAllTables(db, true);
        DaoMaster.createAllTables(db, false);
    }

    /**
     * Reads the first line of /proc/<pid>/cmdline. That file ends in NUL characters, and trim
     * removes them because it strips every character up to U+0020. Returns null on any error.
     */
    private static String getProcessName(int pid) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pid
                    + "/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }


    private void init() {
        LogUtils.d("UIE", "Before - Initialize the Native Environment");
        initMapAuthFile();
        // The path is built under external storage, e.g. "/storage/emulated/0/WS_Map/app" when
        // that is the storage root.
        AppConfig.mAppPath = Environment.getExternalStorageDirectory().getPath() + "/WS_Map/app";
        AppConfig.mAppName = "qyfw";
        //获取设备系统的密度
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // density equals densityDpi / 160, so a 480 dpi screen gives 3.0.
        AppConfig.mDensityDpi = dm.densityDpi;
        AppConfig.density = dm.density;
        LogUtils.v("hg", "UIE COME dm.densityDpi===" + dm.densityDpi);
        LogUtils.d("UIE", "After - Initialize the Native Environment");
    }

    private void initMapAuthFile() {
    }



}
