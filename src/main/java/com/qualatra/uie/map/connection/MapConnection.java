/*
 * Connects the map activity to the UMA projector service. When the local binder arrives, it
 * registers a presentation provider and listeners for driving restriction, channels, app mode,
 * night mode and screen lock. It then requests secure mode and projection mode and starts the
 * service. The provider builds the MapPresenter that draws on the service's output display and
 * keeps it in the field pre. setMapPresenter hands that presenter to every controller of the
 * activity, and removeMapPresent hands them null again. Screen lock moves the map between the
 * activity and the presenter by destroying one map view and building the other.
 */
package com.qualatra.uie.map.connection;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.Display;

import com.qualatra.uie.base.AppConfig;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.map.ui.MapPresenter;
import com.qualatra.uie.tools.log.LogUtils;

import uie.multiaccess.app.UMAPresentation;
import uie.multiaccess.app.UMAProjectorService;
import uie.multiaccess.app.UMAProjectorService.AppMode;
import uie.multiaccess.app.UMAProjectorService.AppModeListener;
import uie.multiaccess.app.UMAProjectorService.Channel;
import uie.multiaccess.app.UMAProjectorService.ChannelStateListener;
import uie.multiaccess.app.UMAProjectorService.DrivingRestrictionLevel;
import uie.multiaccess.app.UMAProjectorService.DrivingRestrictionStateListener;
import uie.multiaccess.app.UMAProjectorService.LocalBinder;
import uie.multiaccess.app.UMAProjectorService.NightModeListener;
import uie.multiaccess.app.UMAProjectorService.PresentationProvider;
import uie.multiaccess.app.UMAProjectorService.ScreenLockStateListener;

/**
 * Holds the activity whose controllers, views and map state the callbacks change, plus the
 * presenter that the service asks for on demand.
 */
public class MapConnection implements ServiceConnection {

    private static final String TAG = MapConnection.class.getSimpleName();

    /**
     * Passed to setSecure at connect time; because it is a constant true, secure mode is requested
     * on every connection.
     */
    private static final boolean ENABLE_LOCK_SCREEN = true;

    private MapActivity mapActivity;

    /**
     * Stays null until the service first requests a presentation, and each later request replaces
     * it. No code here sets it back to null, even after removeMapPresent detaches it from the
     * controllers, so the null checks below only guard the time before the first request.
     */
    public MapPresenter pre;

    public MapConnection(MapActivity mapActivity) {
        this.mapActivity = mapActivity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast only succeeds for the projector service's LocalBinder; any other binder throws
        // ClassCastException before anything is registered.
        final UMAProjectorService service = ((LocalBinder) binder).getService();
        LogUtils.v("hg", "UIE COME MapActivity onServiceConnected");
        LogUtils.d(TAG, "Service connected");
        // All callbacks are registered before setSecure, setAppMode and start() below, so they are
        // in place when the service starts.
        service.setPresentationProvider(new PresentationProvider()
        {

            @Override
            public UMAPresentation onPresentationRequested(Display outputDisplay) {
                // HUD presentation have been requested by UMA core service
                LogUtils.v("hg", "UIE COME MapActivity onPresentationRequested");
                // A new presenter is built for each request, bound to whatever display the service
                // passes in; a presenter from an earlier request is simply dropped from pre.
                pre = new MapPresenter(mapActivity, outputDisplay);
                pre.setOwnerActivity(mapActivity);
                // The TTS controller receives the service before it is handed to the presenter, so
                // the presenter gets a controller that is already wired to the service.
                mapActivity.ttsController.setUMAService(service);
                pre.setTtsController(mapActivity.ttsController);
                // setMapPresenter reads the field pre, so it must run after the assignment above;
                // otherwise the controllers would get the previous presenter or null.
                setMapPresenter();
                return pre;
            }

        }).setDrivingRestrictionListener(new DrivingRestrictionStateListener()
            {

                @Override
                public void onDrivingRestrictionStateChanged(
                        DrivingRestrictionLevel drivingRestrictionLevel)
                {

                    // CANCEL clears the restriction. DEFAULT and STRICT both set it and also show
                    // a toast. Any other level is ignored, and every case does nothing while pre
                    // is null.
                    switch (drivingRestrictionLevel)
                    {
                        case DRIVING_RESTRICTION_CANCEL:
                        {

                            // driving restriction state have been changed to
                            // UNESTRICTED mode
                            if (pre != null) {
                                pre.setDriverRestriction(false);
                                // The UI is refreshed from the presenter's stored flag rather than
                                // the literal, so it shows whatever setDriverRestriction kept.
                                pre.updateDriverRestrictionUI(pre.isDriverRestriction());
                                LogUtils.d(TAG, " driver restrictio false ");
                            }
                            break;
                        }
                    case DRIVING_RESTRICTION_DEFAULT:
                    case DRIVING_RESTRICTION_STRICT:
                        {

                            // driving restriction state have been changed to
                            // one of the
                            // restriction modes
                            if (pre != null) {
                                pre.setDriverRestriction(true);
                                pre.updateDriverRestrictionUI(pre.isDriverRestriction());
                                pre.showDriverRestrictionToast();
                                LogUtils.d(TAG, " driver restrictio true ");
                            }
                            break;
                        }
                    default:
                        break;
                    }



                }
            }).setChannelStateListener(new ChannelStateListener()
                {

                    @Override
                    public void onChannelUp(Channel channel)
                    {

                        // Bluetooth, USB and Wi-Fi all take the same two steps: make sure the
                        // service is in projection mode, then start advertising if the activity
                        // already holds the service.
                        switch (channel)
                        {
                            case CHANNEL_BLUETOOTH:
                            {
                                LogUtils.v("hg", "UIE COME bt is connected");
                                // The mode is set only when it differs, so repeated channel-up
                                // events do not set it again. A negative result from setAppMode
                                // counts as failure, but it is only logged, and advertising below
                                // still runs.
                                if (service.getAppMode() != AppMode.APP_MODE_PROJECTION) {

                                    if (service.setAppMode(AppMode.APP_MODE_PROJECTION) < 0) {
                                        LogUtils.v("hg", "UIE COME bt is failed");
                                        LogUtils.d(TAG, "failed to switch projection appMode");
                                    }
                                }
                                
                                // In this class, mService is assigned only after start() returns,
                                // so advertising is skipped for any channel reported before that
                                // point.
                                if(mapActivity.mService!=null){
                                    LogUtils.v("hg", "UIE COME bt startServiceAdvertising");
                                    mapActivity.mService.startServiceAdvertising();
                                }
                                break;
                            }
                    case CHANNEL_USB:
                        {
                            LogUtils.v("hg", "UIE COME USB is connected");
                            if (service.getAppMode() != AppMode.APP_MODE_PROJECTION) {

                                if (service.setAppMode(AppMode.APP_MODE_PROJECTION) < 0) {
                                    LogUtils.v("hg", "UIE COME USB is failed");
                                    LogUtils.v(TAG, "failed to switch projection appMode");
                                }
                            }
                            
                            if(mapActivity.mService!=null){
                                LogUtils.v("hg", "UIE COME CHANNEL_USB startServiceAdvertising");
                                mapActivity.mService.startServiceAdvertising();
                            }
                            break;
                        }
                    case CHANNEL_WIFI:
                        {
                            LogUtils.v("hg", "UIE COME Wi-Fi is up");

                            if (service.getAppMode() != AppMode.APP_MODE_PROJECTION) {

                                if (service.setAppMode(AppMode.APP_MODE_PROJECTION) < 0) {
                                    LogUtils.v("hg", "UIE COME Wi-Fi is failed");
                                    LogUtils.d(TAG, "failed to switch projection appMode");
                                }
                            }
                            
                            if(mapActivity.mService!=null){
                                LogUtils.v("hg", "UIE COME CHANNEL_WIFI startServiceAdvertising");
                                mapActivity.mService.startServiceAdvertising();
                            }
                            break;
                        }
                    default:
                        break;
                }

        }

        @Override
                    public void onChannelDown(Channel channel)
                    {

                        // Channel loss is only logged; the app mode is not changed and advertising
                        // is not stopped.
                        switch (channel)
                        {
                            case CHANNEL_WIFI:
                            {
                                LogUtils.v("hg", "UIE COME Wi-Fi is down");
                                break;
                            }
                    case CHANNEL_USB:
                        {
                            LogUtils.v("hg", "UIE COME USB is disconnected");
                            break;
                        }
                    case CHANNEL_BLUETOOTH:
                        {
                            LogUtils.v("hg", "UIE COME bt is disconnected");
                            break;
                        }
                    default:
                        break;
                }

        }

    }).setAppModeListener(new AppModeListener()
        {

            @Override
                    public void onAppModeChanged(AppMode appMode)
                    {
                        // Mode changes are only logged; nothing in the activity or presenter
                        // reacts to them.
                        switch (appMode)
                        {
                            case APP_MODE_IDLE:
                            {
                                // UIE core services closed
                                LogUtils.v("hg", "UIE COME UMA Services stop");
                                break;
                            }
                    case APP_MODE_PROJECTION:
                        {
                            // UIE core service are running , and now it is in
                            // projection state

                            LogUtils.v("hg", "UIE COME Projection Mode");
                            break;
                        }
                    case APP_MODE_REDUCED:
                        {
                            // UIE core service are running , and now it is in
                            // reduced state
                            LogUtils.v("hg", "UIE COME Reduced Mode");
                            break;
                        }
                    default:
                        break;
                }



            }
        }).setNightModeListener(new NightModeListener()
                {

                    @Override
                    public void onNightModeChanged(boolean isNightMode)
                    {

                        // Both branches do the same thing and pass the flag through. A change that
                        // arrives while pre is null is lost and is not replayed when a presenter
                        // appears later.
                        if (isNightMode) {
                            if (pre != null) {
                                pre.setNightMode(isNightMode);
                                pre.updateNightModeUI(isNightMode);
                            }

                        } else {
                            if (pre != null) {
                                pre.setNightMode(isNightMode);
                                pre.updateNightModeUI(isNightMode);
                            }
                        }
                    }
                }).setScreenLockStateListener(new ScreenLockStateListener()
                        {

                            @Override
                    public void onScreenLockStateChanged(boolean isScreenLocked)
                    {
                        try
                        {
                                // This is cleared on every lock-state event, including events
                                // where neither branch below runs.
                                AppConfig.locationSuccess=false;
                                // The dialog field works as the guard. Lock work runs only while
                                // no dialog exists and the activity is not finishing; unlock work
                                // runs only while a dialog exists.
                                if (isScreenLocked && mapActivity.mLockScreenDialog == null)
                                {
                                    // now it is ready to enable lock screen
                                        if (!mapActivity.isFinsh()) {
                                            LogUtils.v("hg", "UIE COME MapActivity onScreenLockStateChanged do showLockScreenDialog()");
                                        // The activity's data, navigation state and map view are
                                        // torn down first. The controllers are then pointed at the
                                        // presenter before it builds its own map, and the lock
                                        // dialog is shown last.
                                        mapActivity.resetData();
                                        if (mapActivity.naviController != null) {
                                            mapActivity.naviController.resetInit();
                                        }
                                        mapActivity.mapController.destoryMap(mapActivity.mMapView, mapActivity.layout_map);
                                        mapActivity.mMapView = null;
                                        // This runs even when pre is null, and in that case every
                                        // controller receives null.
                                        setMapPresenter();
                                        if (pre != null) {
                                            pre.createAndShowMap();
                                        }
                                            mapActivity.showLockScreenDialog();
                                        }
                                }
                                else
                                {
                                    if (!isScreenLocked && mapActivity.mLockScreenDialog != null)
                                    {
                                        // now it is ready to disable
                                        // lock screen
                                        if (pre != null) {
                                            // This mirrors the lock path. The presenter's data and
                                            // map are destroyed only if a presenter exists, while
                                            // detaching the controllers and restoring the
                                            // activity's map happen either way.
                                            pre.resetData();
                                            mapActivity.naviController.resetInit();
                                            mapActivity.mapController.destoryMap(pre.mMapView, pre.layout_map);
                                            pre.mMapView = null;
                                        }
                                        removeMapPresent();
                                        mapActivity.showMapView();
                                        mapActivity.hideAllViewExceptMapView();
                                        mapActivity.resetMainMap();
                                        mapActivity.fromHUBackToApp();
                                        LogUtils.v("hg", "UIE COME MapActivity onScreenLockStateChanged do dismissLockScreenDialog()");
                                        // The dialog is dismissed last, so the guard above keeps
                                        // seeing a locked state until the activity's map has been
                                        // restored.
                                        mapActivity.dismissLockScreenDialog();
                                    }
                                }
                        }
                        catch (Exception e)
                        {
                            // Any exception in either branch falls back to the unlock restore
                            // steps. The activity's map is shown and the dialog is dismissed, but
                            // the presenter's map is not destroyed.
                            removeMapPresent();
                            mapActivity.showMapView();
                            mapActivity.hideAllViewExceptMapView();
                            mapActivity.resetMainMap();
                            mapActivity.fromHUBackToApp();
                            mapActivity.dismissLockScreenDialog();
                        }
                    }

                });
        service.setSecure(ENABLE_LOCK_SCREEN);
        // Projection mode is requested here at connect time, whatever the channel callbacks later
        // find.
        service.setAppMode(AppMode.APP_MODE_PROJECTION);

        // start the UMA Service
        LogUtils.v("hg", "UIE COME MapActivity service.start() before service==" + service);
        service.start();

        LogUtils.v("hg", "UIE COME MapActivity service.start() after service==" + service);
        // The activity gets the service only after start(), and from then on the channel callbacks
        // can start advertising.
        mapActivity.mService = service;

    }

    /**
     * Points every controller at pre. If navigation is in simulation, it first calls
     * setFromAppNotEndNaviSound(true). The order matches removeMapPresent step for step, so the
     * two methods stay symmetric.
     */
    private void setMapPresenter() {

        if (mapActivity.naviController.isInSimulation()) {
            mapActivity.naviController.setFromAppNotEndNaviSound(true);
        }
        mapActivity.senserController.setMapPresenter(pre);
        mapActivity.cityController.setMapPresenter(pre);
        mapActivity.aroundTypeController.setMapPresenter(pre);
        mapActivity.favoriteController.setMapPresenter(pre);
        mapActivity.locationController.setMapPresenter(pre);
        mapActivity.naviController.setMapPresenter(pre);
        mapActivity.mapController.setMapPresenter(pre);
        mapActivity.reverseGeoController.setMapPresenter(pre);
        // Uses argument 1 for the presenter side, while removeMapPresent passes
        // AppConfig.mDensityDpi when control returns to the activity.
        mapActivity.naviController.NativeEnvironmentInit(1);
        mapActivity.naviController.isplayText = false;
        mapActivity.qPlayController.setMapPresenter(pre);
        mapActivity.qPlayController.setParentID("");
        mapActivity.settingController.setMapPresenter(pre);
    }

    /**
     * Undoes setMapPresenter in the same order, with no simulation check. Controllers that get
     * null fall back to the activity's own views; CityController.resetSearchCity shows this
     * pattern.
     */
    private void removeMapPresent() {
        mapActivity.senserController.setMapPresenter(null);
        mapActivity.cityController.setMapPresenter(null);
        mapActivity.aroundTypeController.setMapPresenter(null);
        mapActivity.favoriteController.setMapPresenter(null);
        mapActivity.locationController.setMapPresenter(null);
        mapActivity.naviController.setMapPresenter(null);
        mapActivity.mapController.setMapPresenter(null);
        mapActivity.reverseGeoController.setMapPresenter(null);
        mapActivity.naviController.NativeEnvironmentInit(AppConfig.mDensityDpi);
        mapActivity.naviController.isplayText = false;
        mapActivity.qPlayController.setMapPresenter(null);
        mapActivity.qPlayController.setParentID("");
        mapActivity.settingController.setMapPresenter(null);
    }

    /**
     * Only logs. pre, mapActivity.mService and the controllers' presenter references are left as
     * they are.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        LogUtils.v("hg", "UIE COME disconnected  name==" + name);
        LogUtils.d(TAG, "Service disconnected");
    }

}
