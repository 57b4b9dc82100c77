/*
 * Runs the map screens inside one activity: it builds every page object over containers in one
 * layout, creates the controllers for map, search, navigation, music and downloads, and switches
 * pages by an integer page code. Start-up takes two steps. onCreate gates a first start on network
 * and licence success, builds the pages, then posts message 10 after one second so that init
 * creates the native environment, map view, controllers, receivers and image loader. When the
 * handler gets message 1, it finishes map setup and either shows the disclaimer or binds the
 * projector service. pageStauts is the shared state: viewChange sets it, while isGoBack and the
 * handler's tap and car-lock messages branch on it. onDestroy releases services and singletons and
 * then ends the process.
 */
package com.qualatra.uie.map.ui;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ellaza.map.MapRenderer;
import com.ellaza.mapdal.NativeEnv;
import com.ellaza.mapdal.NaviCoreUtil;
import com.ellaza.mapdal.PoiFavorite;
import com.ellaza.mapdal.WorldManager;
import com.ellaza.poiquery.PoiFavoriteInfo;
import com.ellaza.poiquery.PoiQuery;
import com.qualatra.uie.R;
import com.qualatra.uie.base.AppConfig;
import com.qualatra.uie.base.AppConstant;
import com.qualatra.uie.base.map.MapView_Initialize;
import com.qualatra.uie.base.map.NIMapView;
import com.qualatra.uie.base.ui.LockScreenDialog;
import com.qualatra.uie.map.connection.MapConnection;
import com.qualatra.uie.map.controller.BluetoothBroadcastReceiver;
import com.qualatra.uie.map.controller.CityController;
import com.qualatra.uie.map.controller.FavoriteController;
import com.qualatra.uie.map.controller.LocationController;
import com.qualatra.uie.map.controller.MapController;
import com.qualatra.uie.map.controller.MixtureSearchController;
import com.qualatra.uie.map.controller.NativeEnvController;
import com.qualatra.uie.map.controller.NaviController;
import com.qualatra.uie.map.controller.NewAroundTypeController;
import com.qualatra.uie.map.controller.PhoneStateController;
import com.qualatra.uie.map.controller.QPlayController;
import com.qualatra.uie.map.controller.ReverseGeoController;
import com.qualatra.uie.map.controller.SenserController;
import com.qualatra.uie.map.controller.SettingController;
import com.qualatra.uie.map.controller.TTSController;
import com.qualatra.uie.map.controller.ViewChangeController;
import com.qualatra.uie.map.view.NIScaleView;
import com.qualatra.uie.map.view.dialog.CustomDialog;
import com.qualatra.uie.map.view.dialog.RouteTypeDialog;
import com.qualatra.uie.map.view.page.AboutView;
import com.qualatra.uie.map.view.page.AroundSelectView;
import com.qualatra.uie.map.view.page.CitySelectView;
import com.qualatra.uie.map.view.page.DisclaimerView;
import com.qualatra.uie.map.view.page.DownloadView;
import com.qualatra.uie.map.view.page.FavoriteView;
import com.qualatra.uie.map.view.page.MainMapView;
import com.qualatra.uie.map.view.page.MusicMainView;
import com.qualatra.uie.map.view.page.MusicSearchView;
import com.qualatra.uie.map.view.page.NaviRouteView;
import com.qualatra.uie.map.view.page.NavingView;
import com.qualatra.uie.map.view.page.NewSettingView;
import com.qualatra.uie.map.view.page.POIDetailView;
import com.qualatra.uie.map.view.page.PickPointView;
import com.qualatra.uie.map.view.page.PoiBottomView;
import com.qualatra.uie.map.view.page.RouteDetailView;
import com.qualatra.uie.map.view.page.RoutePlanView;
import com.qualatra.uie.map.view.page.SearchMainView;
import com.qualatra.uie.map.view.page.SearchMapView;
import com.qualatra.uie.map.view.page.SearchResultListView;
import com.qualatra.uie.offline.OfflineDataManager;
import com.qualatra.uie.offline.bean.DownloadDataEntity;
import com.qualatra.uie.tools.AppInfo.AppInfoUtil;
import com.qualatra.uie.tools.ShareUtil;
import com.qualatra.uie.tools.log.LogUtils;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.tencent.qplayauto.device.PlayPCM;
import com.tencent.qplayauto.device.SongItem;
import com.tencent.qplayauto.device.SongParentItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import uie.multiaccess.app.UMAProjectorService;

/**
 * Registered as the licence listener in onCreate, so the native environment controller reports its
 * outcome through onLisenceSuccess and onLisenceFail. Controllers and pages are built with this
 * activity as an argument, and most views, controllers and music state are public fields reachable
 * through that reference.
 */
public class MapActivity extends AppCompatActivity implements NativeEnvController.LisenceListener {

    private static final String TAG = MapActivity.class.getSimpleName();

    public ArrayList<PoiFavoriteInfo> mItems = new ArrayList<PoiFavoriteInfo>();

    /**
     * Assigned from the map view only when message 1 arrives. Cases 109 and 110 do nothing while
     * it is still null, so car-lock requests made before the map has loaded are ignored.
     */
    public MapRenderer mRenderer;

    /* 需要传递的标示 */
    public int markIndex = 0;
    public int poi_refreshSearchMap_showed = -1;

    //城市名称及ID 所有城市对应的关系
    public HashMap<String, Integer> cityNameIds = null;

    // 需要传递是路线类型
    public final static int PARAMS_ROUTE_LINE_TYPE1 = 0;
    public final static int PARAMS_ROUTE_LINE_TYPE2 = 1;
    public final static int PARAMS_ROUTE_LINE_TYPE3 = 2;

    public int setQuickType = 0;
    /**
     * Window in milliseconds for the double-press exit in onBackPressed: a second back press
     * within 2000 ms of the one that showed the toast ends the process.
     */
    private static final int BACK_PRESSED_INTERVAL = 2000;
    /**
     * Time of the back press that last showed the exit toast. It starts at 0, so the first press
     * is always far outside the 2000 ms window and only shows the toast.
     */
    private long currentBackPressedTime = 0;

    /**
     * Code of the page now shown. viewChange writes it, isGoBack dispatches on it and the handler
     * checks it. Values used here: 0 main map; 1 and 9 searchMainView with and without its search
     * icon; 2 and 10 searchResultListView with and without the map icon; 3 searchMapView; 4
     * poiDetailView; 5 citySelectView; 6 aroundSelectView; 11 navingView; 12 and 13 pickPointView;
     * 14 favoriteView; 15 settingView; 17 to 19 musicMainView; 20 musicSearchView; 21
     * routePlanView; 22 routeDetailView; 23 naviRouteView; 24 downloadView; 25 aboutView; 26
     * disclaimerView.
     */
    public int pageStauts = 0;  //当前页面的状态
    /**
     * Position used for POI distances, car placement on the main map and recentring. It starts at
     * AppConstant's default search city point and is public so other classes can replace it.
     */
    public Point locationPoint = AppConstant.SEARCH_DEFAULT_CITYPOINT;

    /**
     * Tags shared by geocodeTpye and pickPointFrom. Home and company make viewChange case 24
     * choose page 12 and route makes it choose page 13; handler cases 105 and 106 use the two
     * popup tags.
     */
    public static final String GEOCODER_TYPE_HOME = "home";
    public static final String GEOCODER_TYPE_COMPANY = "company";
    public static final String GEOCODER_TYPE_ROUTE = "route";
    public static final String GEOCODER_TYPE_POI_POPUP_NAME = "poi_popup_name";
    public static final String GEOCODER_TYPE_POI_POPUP_ADDRESS = "poi_popup_address";
    public static final String GEOCODER_TYPE_GPS_CITY_NAME = "gps_city_name";
    /**
     * Records which kind of reverse-geocode request was issued most recently. Handler cases 105
     * and 106 overwrite it just before calling doReverseGeocoderNoDialog, so the tag always
     * matches the request that is in flight.
     */
    public String geocodeTpye = GEOCODER_TYPE_HOME;


    public String longClickCityName = null;
    public int longClickCityId = -1;
    /**
     * Never assigned in this class. Every use here (advertising, audio ducking, stop) is guarded
     * by a null check, so those calls are skipped while no service is held.
     */
    public UMAProjectorService mService;
    /**
     * Kept so that doUnbindService stops the same service that bindUMAService started.
     */
    private Intent mServiceIntent;
    public MapConnection mServiceConnection;
    /**
     * Holds the result of bindService. doUnbindService acts only while it is true and then resets
     * it, so a second unbind does nothing.
     */
    private boolean mIsBound = false;

    public RelativeLayout layout_map;
    public MainMapView mainMapView;

    public SearchMainView searchMainView;
    public SearchResultListView searchResultListView;
    public SearchMapView searchMapView;
    public CitySelectView citySelectView;

    public POIDetailView poiDetailView;
    public SettingController settingController;
    public RoutePlanView routePlanView;
    public RouteDetailView routeDetailView;
    public NavingView navingView;
    public PoiBottomView poiBottomView;

    public PickPointView pickPointView;
    public NaviRouteView naviRouteView;
    /**
     * Shared non-cancelable message dialog reused by progressDialog. Of the dialog helpers, only
     * closeAllDialog(true), called from resetData, dismisses it.
     */
    public AlertDialog mDialog;
    /**
     * Non-null exactly while a lock-screen dialog opened by showLockScreenDialog is up. It also
     * serves as the guard against opening a second one.
     */
    public Dialog mLockScreenDialog;
    public MusicSearchView musicSearchView;
    public FavoriteView favoriteView;
    public DownloadView downloadView;
    public AboutView aboutView;
    public DisclaimerView disclaimerView;
    /**
     * Set by resetData when music was connected and had something queued; nothing in this class
     * clears it.
     */
    public boolean isNeedRefreshPlay = false;
    public boolean isMusicConnected = false;

    /**
     * One reused Toast, so a new message replaces the text on screen instead of queueing several
     * toasts.
     */
    private Toast toast;

    public AroundSelectView aroundSelectView;
    public NewAroundTypeController aroundTypeController;
    public LocationController locationController;
    public RelativeLayout rootView;
    public NIMapView mMapView;
    public MusicMainView musicMainView;
    public boolean isLocalMusic = false;
    public boolean isPlayingLocalMusic = false;
    public boolean isSearchMusic = false;
    public boolean isPlaying = false;
    public boolean isNeedTurn = false;
    public boolean isAbandonAudio = false;
    public boolean isPhoneCalling = false;
    public NIScaleView scale_view;
    public int playType = 3;
    public int musicButtonType = 1;
    public boolean isLoopNextOrPre = false;

    public NativeEnvController nativeEnvController;
    /**
     * Becomes true only through onLisenceSuccess on a first start. init reads it to avoid
     * initializing the native environment a second time.
     */
    private boolean isEnvironmentInited = false;
    public MapController mapController;
    public QPlayController qPlayController;
    private BluetoothBroadcastReceiver bluetoothBroadcastReceiver;
    public CityController cityController;
    public NaviController naviController;

    public TTSController ttsController;
    public SenserController senserController;
    public FavoriteController favoriteController;
    public MixtureSearchController mixtureSearchController;

    /**
     * Preference key whose value becomes true once a first-start licence check succeeds. While it
     * is false, which is also the default, onCreate requires a network before it goes on.
     */
    private final String PARAMS_APP_FIRST_START = "params_app_first_start";
    /**
     * Preference key read when message 1 arrives. With no stored value it defaults to true, so the
     * disclaimer dialog is shown instead of binding the projector service.
     */
    public final String PARAMS_IS_SHOW_DISCLAIMER = "params_is_show_disclaimer";
    public ReverseGeoController reverseGeoController;
    public ViewChangeController viewChangeController;
    public NewSettingView settingView;

    /**
     * Playback state shared with the music controllers. The index, IDs, names, item and picture
     * below are volatile, so a write on one thread is visible to reads on another without locking.
     */
    public PlayPCM Player = null;
    public ArrayList songItems = new ArrayList<>();
    public volatile int PlayIndex = 0;
    public volatile int MusicType = 0;
    public volatile String PlaySongID = "";
    public volatile SongItem PlaySongItem = null;
    public volatile String PlayName = "";
    public volatile String PlayRadioID = "";
    public volatile Bitmap PlaySongPic = null;
    /**
     * Concurrent queue. isStartedMusic and resetData treat a non-empty queue, like a non-empty
     * musicPlayData, as music in progress. onDestroy sets it to null, so it cannot be read after
     * teardown.
     */
    public ConcurrentLinkedQueue<SongItem> RadioQueue = new ConcurrentLinkedQueue<SongItem>();
    public List<SongParentItem> classifyListData = new ArrayList<SongParentItem>();
    public List<SongItem> musicListData = new ArrayList<SongItem>();
    public List<SongItem> musicPlayData = new ArrayList<SongItem>();
    public List<SongItem> randomPlayData = new ArrayList<SongItem>();
    public List<SongItem> searchListData = new ArrayList<SongItem>();

    /**
     * Chooses the page code in viewChange case 24: home or company gives 12 and route gives 13.
     * Any other value, including the empty default, leaves pageStauts unchanged.
     */
    public String pickPointFrom = "";

    private boolean isShowDriverRestrictionToast = false;

    public void setShowDriverRestrictionToast(boolean isShowDriverRestrictionToast) {
        this.isShowDriverRestrictionToast = isShowDriverRestrictionToast;
    }

    public boolean isShowDriverRestrictionToast() {
        return isShowDriverRestrictionToast;
    }

    /**
     * Volatile makes a replaced list reference visible across threads. The lists themselves are
     * plain ArrayLists, so changes to their contents get no such guarantee.
     */
    public volatile List<DownloadDataEntity> downloadCityList = new ArrayList<DownloadDataEntity>();
    public volatile List<DownloadDataEntity> completeList = new ArrayList<DownloadDataEntity>();
    public volatile List<DownloadDataEntity> downloadList = new ArrayList<>();

    /**
     * Created without a looper argument, so it binds to the thread that constructs the activity
     * (the main thread) and runs these cases there. showMapView hands it to the map view, and
     * onCreate's delayed post sends it message 10.
     */
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // 地图加载完成
                case 1:
                    // The renderer can only be read once the map view exists, so mRenderer is
                    // captured first, before the map controller, the settings and the location
                    // display are set up against the loaded map.
                    if(mMapView!=null){
                        mRenderer = mMapView.getMapRenderer();
                        if(mapController!=null){
                            mapController.onMapLoadSucc(mMapView);
                        }

                        //设置地图状态
                        settingView.initMapStatus();
                        if(locationController!=null){
                            locationController.showLocationMsg(true);
                            locationController.setDefaultLocation(mMapView);
                        }

                        // The projector service is bound and advertising starts here only when the
                        // stored disclaimer flag is false; otherwise the disclaimer dialog opens
                        // instead.
                        boolean isShowDisclaimer = ShareUtil.getBoolean(PARAMS_IS_SHOW_DISCLAIMER, true, MapActivity.this);
                        if(isShowDisclaimer){
                            showDisclaimerDialog();
                        }else{
                            doPresenter();
                        }
                        //初始化右侧监听器
                        mainMapView.initExpandView();

                        mMapView.initRouteStyleLoader();

                        mMapView.setCarLocked(true);
                    }
                    break;
                // Arrives 1000 ms after onCreate. init runs after initView because the map-ready
                // case above uses settingView and mainMapView, which initView builds.
                case 10:
                    init();
                    break;
                // Zoom button state comes in the message Bundle under the keys zoomIn and zoomOut.
                // A missing key reads as false and passes false to the view.
                case 100:
                    Bundle b = msg.getData();
                    boolean zoomInEnable = b.getBoolean("zoomIn");
                    boolean zoomOutEnable = b.getBoolean("zoomOut");
                    if (mainMapView != null) {
                        mainMapView.setZoomOutVisible(zoomInEnable);
                        mainMapView.setZoomInVisible(zoomOutEnable);
                    }
                    break;
                // Shows the bottom POI bar for the favourite carried in msg.obj, with its distance
                // from locationPoint, and moves the car-lock button up. It then starts a silent
                // reverse geocode of the favourite's position tagged as a popup name lookup. A
                // null obj is ignored.
                case 105:
                    PoiFavorite poiFavorite = (PoiFavorite) msg.obj;
                    if (poiFavorite != null) {

                        poiBottomView.setPoiFavorite(poiFavorite);
                        poiBottomView.setPoiDistance(getPoiDistanceWithGPS(poiFavorite.displayPos));
                        poiBottomView.showView();
                        upCarLockView();

                        //逆地理编码，查询地址
                        geocodeTpye = GEOCODER_TYPE_POI_POPUP_NAME;
                        reverseGeoController.doReverseGeocoderNoDialog(poiFavorite.pos);
                    }
                    break;
                // Same steps as case 105, except that geocodeTpye records an address request
                // rather than a name request.
                case 106:
                    PoiFavorite fav = (PoiFavorite) msg.obj;
                    if (fav != null) {
                        poiBottomView.setPoiFavorite(fav);
                        poiBottomView.setPoiDistance(getPoiDistanceWithGPS(fav.displayPos));
                        poiBottomView.showView();
                        upCarLockView();

                        //逆地理编码，查询地址
                        geocodeTpye = GEOCODER_TYPE_POI_POPUP_ADDRESS;
                        reverseGeoController.doReverseGeocoderNoDialog(fav.pos);
                    }
                    break;
                // Acts only on the map-search page (3): it selects the mark at the tapped
                // position, redraws the marks using markIndex and refreshes the result list. On
                // any other page the message is ignored.
                case 107:
                    if (pageStauts == 3) {
                        PoiFavorite favorite = (PoiFavorite) msg.obj;
                        if (favorite != null) {
                            mapController.setMarkIndexBySelectPoi(favorite.pos);
                            mapController.drawPoiMark(markIndex, mMapView);

                            //地图找点列表刷新
                            searchMapView.refreshSearchMapView();
                        }
                    }
                    break;
                // Reverses cases 105 and 106: it hides the bottom bar and moves the car-lock
                // button back down.
                case 108:
                    poiBottomView.hideView();
                    downCarLockView();
                    break;
                // Releases the car lock. In navigation (page 11) it also closes the expand view,
                // shows the zoom and route-overview controls and hides the car-lock button. On the
                // main map (0) the car is first placed at locationPoint with false. Other pages,
                // and any page before the map has loaded, ignore it.
                case 109:
                    if (mMapView != null && mRenderer != null){
                        if (pageStauts == 11) {
                            naviController.closeOnceExpandView();
                            mMapView.setCarLocked(false);
                            setMapZoomVisible(true);
                            setMapCarLockView(false);
                            setExpandViewVisible(false);
                            setRouteOverviewVisible(true);
                        } else {
                            if (pageStauts == 0) {
                                mMapView.setCarPosition(locationPoint, false);
                                mMapView.setCarLocked(false);
                            }
                        }
                    }
                    break;
                // Restores the car lock. In navigation the overview and zoom controls are hidden
                // and the expand view reopens. The car is recentred when auto navigation is on, or
                // the world centre is moved to the car when simulation is on, and then the default
                // zoom is set. On the main map the car is placed at locationPoint with true and
                // locked.
                case 110:
                    if (mMapView != null && mRenderer != null){
                        if (pageStauts == 11) {
                            mMapView.setCarLocked(true);
                            setRouteOverviewVisible(false);
                            setMapZoomVisible(false);
                            setMapCarLockView(false);
                            naviController.setRouteOverviewClicked(false);
                            naviController.openExpandView();
                            if (naviController.isAutoNavi()) {
                                mMapView.setCarPositionMoveMapCenter();
                            }

                            if (naviController.isAutoSimulation()) {
                                mRenderer.setWorldCenter(mMapView.getCarPosition());
                            }
                            mMapView.setDefaultZoomLevel();
                        } else {
                            if (pageStauts == 0) {
                                mMapView.setCarPosition(locationPoint, true);
                                mMapView.setCarLocked(true);
                            }
                        }
                    }
                    break;

            }
        }
    };

    /**
     * The launch screen is started only on a fresh creation (no saved state); then TTS and sensors
     * are set up and the first-start licence gate runs. If no licence check has ever succeeded and
     * there is no network, the licence dialog opens and onCreate returns early. In that case
     * initView and the delayed init never run for this instance.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent startAppIntent = new Intent(this, LaunchActivity.class);
            startActivity(startAppIntent);
        }

        if (ttsController == null) {
            ttsController = new TTSController(this);
        }
        //启动传感器监控
        senserController = new SenserController(this);
        senserController.init();

        // Resets static state that may remain from an earlier activity in the same process, so the
        // location-success flag starts false.
        AppConfig.locationSuccess = false;
        isShowDriverRestrictionToast = false;

        // Keeps the display on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.uie_map_activity);
        nativeEnvController = new NativeEnvController();
        nativeEnvController.setLisenceListener(this);

        // False until onLisenceSuccess saves true. A missing preference therefore counts as a
        // first start.
        boolean isShareAppFirst = ShareUtil.getBoolean(PARAMS_APP_FIRST_START, false, this);
        if (!isShareAppFirst) {
            if (!isOpenNet()) {
                showAppLincenseDialog();
                return;
            } else {
                // On a first start with a network, native initialization happens here. If it
                // succeeds, onLisenceSuccess marks isEnvironmentInited and init skips its own
                // call.
                nativeEnvController.nativeEnvironmentInit(getApplicationContext());

            }
        }
        //初始化视图
        initView();

        //确保activity创建完毕
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Sends message 10 instead of calling init directly, so init runs through the
                // handler's switch on the handler's thread.
                handler.sendEmptyMessage(10);
            }
        }, 1000);
    }

    /**
     * Saves the first-start flag once. On later starts the flag is already true and nothing
     * changes, so isEnvironmentInited stays false and init performs the native initialization
     * itself.
     */
    @Override
    public void onLisenceSuccess() {
        boolean isShareAppFirst = ShareUtil.getBoolean(PARAMS_APP_FIRST_START, false, this);
        if (!isShareAppFirst) {
            isEnvironmentInited = true;
            ShareUtil.saveBoolean(PARAMS_APP_FIRST_START, true, this);
        }
    }

    /**
     * A failed licence check reopens the licence dialog, which first closes the other tracked
     * dialogs.
     */
    @Override
    public void onLisenceFail() {
        showAppLincenseDialog();
    }

    /**
     * Second start-up phase, run on message 10. The order matters: MapView_Initialize is
     * initialized before showMapView asks it for a map view, locationController.init comes before
     * initReverse, and the city table is built once cityController exists. It ends by configuring
     * the ImageLoader singleton with a 3 × 1024 × 1024 = 3,145,728-byte frequency-limited memory
     * cache, four top-priority threads, a newest-first queue, 100 disc cache files, and 5 s
     * connect and 30 s read timeouts.
     */
    private void init() {
        viewChangeController = new ViewChangeController(this, null);
        viewChangeController.init();

        // The native environment is initialized here only if the first-start path in onCreate did
        // not already succeed.
        if (!isEnvironmentInited) {
            nativeEnvController.nativeEnvironmentInit(getApplicationContext());
        }

        // Loads the saved GPS location before the map view is created.
        AppConstant.readShareGPSLocation(this);
        MapView_Initialize.getInstance().init(this);

        showMapView();

        mixtureSearchController = new MixtureSearchController(this, null);
        locationController = new LocationController(this);
        locationController.init(false);

        cityController = new CityController(this);

        aroundTypeController = new NewAroundTypeController(this);
        aroundTypeController.init();

        favoriteController = new FavoriteController(this);
        favoriteController.init();

        naviController = new NaviController(this);
        naviController.NativeEnvironmentInit(AppConfig.mDensityDpi);

        mapController = new MapController(this);
        locationController.initReverse();
        reverseGeoController = new ReverseGeoController(this);
        qPlayController = new QPlayController(this);
        bluetoothBroadcastReceiver = new BluetoothBroadcastReceiver(this);
        // Listens for Bluetooth connection-state changes and ACL connects and disconnects.
        // onDestroy unregisters the receiver only when it is non-null, because init may never have
        // run.
        IntentFilter bluetoothFilter = new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(bluetoothBroadcastReceiver, bluetoothFilter);

        //初始化城市ID
        cityController.initCityNameIds();
        //初始化设置工具类
        settingController = new SettingController(this);

        // Call-state changes go to a PhoneStateController built with this activity.
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telManager.listen(new PhoneStateController(this), PhoneStateListener.LISTEN_CALL_STATE);

        //初始化图片加载缓存信息
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .memoryCacheExtraOptions(480, 800) // max width, max height
                .threadPoolSize(4)
                .threadPriority(Thread.MAX_PRIORITY)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new UsingFreqLimitedMemoryCache(3 * 1024 * 1024))
                .memoryCacheSize(3 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .discCacheFileCount(100)
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .imageDownloader(new BaseImageDownloader(this, 5 * 1000, 30 * 1000)) // connectTimeout (5 s), readTimeout (30 s)
                .writeDebugLogs()
                .build();
        //initialize and config ImageLoader
        ImageLoader.getInstance().init(config);
    }


    /**
     * Binds each page object to its container in uie_map_activity, so the pages exist before init
     * and the map-ready message use them. mainMapView is created only when it is null, while the
     * other pages are built anew on each call. musicMainView and pickPointView both attach to the
     * root layout_mapview.
     */
    private void initView() {
        rootView = (RelativeLayout) findViewById(R.id.layout_mapview);

        if (mainMapView == null) {
            // layout_map is looked up here for mainMapView and again in showMapView, where the map
            // view is added to it.
            layout_map = (RelativeLayout) findViewById(R.id.layout_map);
            mainMapView = new MainMapView(this, null, layout_map);
        }
        mainMapView.initView();
        mainMapView.resetView(true);


        searchMainView = new SearchMainView(this, null, (LinearLayout) findViewById(R.id.search_main_ll));
        citySelectView = new CitySelectView(this, null, (LinearLayout) findViewById(R.id.search_city_ll));
        searchResultListView = new SearchResultListView(this, null, (LinearLayout) findViewById(R.id.search_result_list_ll));

        searchMapView = new SearchMapView(this, null, findViewById(R.id.search_map_title_ll),
                findViewById(R.id.search_map_poi_ll));

        poiDetailView = new POIDetailView(this, null, (LinearLayout) findViewById(R.id.search_poi_detail_ll));

        aroundSelectView = new AroundSelectView(this, null, (LinearLayout) findViewById(R.id.around_select_ll));
        routePlanView = new RoutePlanView(this, null, findViewById(R.id.route_scheme_title_rl),
                (LinearLayout) findViewById(R.id.route_scheme_main_rl));
        routeDetailView = new RouteDetailView(this, null, (LinearLayout) findViewById(R.id.route_scheme_detail_ll));
        navingView = new NavingView(this, null, (LinearLayout) findViewById(R.id.naving_top_ll), (LinearLayout) findViewById(R.id.naving_bottom_ll));
        poiBottomView = new PoiBottomView(this, null, (LinearLayout) findViewById(R.id.point_bottom_bar_tv));
        poiBottomView.initView();
        naviRouteView = new NaviRouteView(this, null, (LinearLayout) findViewById(R.id.navi_main_new_ll));

        musicMainView = new MusicMainView(this, null, (RelativeLayout) findViewById(R.id.layout_mapview));
        musicMainView.initView();

        musicSearchView = new MusicSearchView(this, null, (LinearLayout) findViewById(R.id.music_search_ll));
        musicSearchView.initView();

        favoriteView = new FavoriteView(this, null, (LinearLayout) findViewById(R.id.history_list_ll));
        pickPointView = new PickPointView(this, null, (RelativeLayout) findViewById(R.id.layout_mapview));
        settingView = new NewSettingView(this, null, (LinearLayout) findViewById(R.id.setting_ll));
        downloadView = new DownloadView(this, (LinearLayout) findViewById(R.id.download_main_view));
        aboutView = new AboutView(this, null, (LinearLayout) findViewById(R.id.about_ll));
        disclaimerView = new DisclaimerView(this, null, (LinearLayout) findViewById(R.id.disclaimer_ll));

        // Prepared as non-cancelable so progressDialog can reuse it without building a new dialog.
        mDialog = new AlertDialog.Builder(this).create();
        mDialog.setCancelable(false);
    }

    /**
     * Asks the MapView_Initialize singleton for a map view in its stored mapState. A null result
     * leaves mMapView null, and the handler cases and lifecycle methods then skip map work through
     * their null checks.
     */
    public void showMapView() {
        //创建 mapView
        mMapView = MapView_Initialize.getInstance().createMapView(this, MapView_Initialize.mapState);
        if (mMapView != null) {
            // Handing over the UI handler lets the map view post the numbered messages handled
            // above.
            mMapView.setUiHandler(handler);

            layout_map = (RelativeLayout) findViewById(R.id.layout_map);
            RelativeLayout.LayoutParams relLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            // Inserted at index 0 so that the map is drawn beneath the other children of
            // layout_map.
            layout_map.addView(mMapView, 0, relLayoutParams);

            scale_view = (NIScaleView) findViewById(R.id.scale_view);
            // Starts with the day colours; setScaleViewColor switches to white for night.
            scale_view.setScaleColor(Color.BLACK);
            scale_view.updateScaleTextColor(Color.BLACK);

            mMapView.setNIScalView(scale_view);
            mMapView.setMapActivity(this);
        }
    }

    public void setScaleViewColor(boolean isDay) {
        if (scale_view != null) {
            if (isDay) {
                scale_view.setScaleColor(Color.BLACK);
                scale_view.updateScaleTextColor(Color.BLACK);

            } else {
                scale_view.setScaleColor(Color.WHITE);
                scale_view.updateScaleTextColor(Color.WHITE);
            }
        }
    }


    /**
     * Each init...View helper below runs initView, resetView(true) and showView in that order.
     * None of them changes pageStauts; the calling case in viewChange sets it.
     */
    private void initNavingView() {
        navingView.initView();
        navingView.resetView(true);
        navingView.showView();
    }

    /**
     * 路线规划视图
     */
    private void initRouteSchemeView() {
        // Besides building the page, the route plan shows the zoom and car-lock controls and hides
        // the main search bar.
        routePlanView.initView();
        routePlanView.resetView(true);
        routePlanView.showView();
        setMapZoomVisible(true);
        setMapCarLockView(true);
        setSearchBarVisible(View.GONE);
    }

    /**
     * 路线规划——路线详情
     */
    private void initRouteSchemeDetailView() {
        routeDetailView.initView();
        routeDetailView.resetView(true);
        routeDetailView.showView();
    }

    /**
     * 地图找点视图
     */
    private void initSearchMapView() {
        searchMapView.initView();
        searchMapView.resetView(true);
        searchMapView.showView();
    }

    /**
     * 城市选择界面
     */
    private void initCityView() {
        citySelectView.initView();
        citySelectView.resetView(true);
        citySelectView.showView();
    }
    /**
     * 周边搜索视图
     */
    public void initAroundSelectView() {
        aroundSelectView.initView();
        aroundSelectView.resetView(true);
        aroundSelectView.showView();
    }

    /**
     * poi详情视图
     */
    private void initPoiDetailView() {
        poiDetailView.initView();
        poiDetailView.resetView(true);
        poiDetailView.showView();
    }

    /**
     * 搜索主视图
     */
    private void initSearchMainView() {
        searchMainView.initView();
        searchMainView.resetView(true);
        searchMainView.showView();
    }

    public void hideKeyboard() {
        if (searchMainView != null) {
            searchMainView.hideSoftInputFromWindow();
        }
        if (aroundSelectView != null) {
            aroundSelectView.hideSoftInputFromWindow();
        }
    }

    /**
     * Clears the long-press point and every map annotation before a new search. Both need the
     * renderer, so this step does nothing before the map has loaded, and the keyboard is hidden
     * either way.
     */
    public void searchPre() {
        if (mMapView != null && mMapView.getMapRenderer() != null) {
            mMapView.removeLongClickPoi();
            mMapView.getMapRenderer().removeAllAnnotations();
        }
        hideKeyboard();
    }

    /**
     * 搜索结果列表
     */
    private void initSearchResultList() {
        searchResultListView.initView();
        searchResultListView.resetView(true);
        searchResultListView.showView();
    }


    public void setSearchBarVisible(int visible) {
        if (mainMapView != null) {
            mainMapView.setSearchBarVisible(visible);
        }
    }

    private void setRouteOverviewVisible(boolean visible) {
        if (navingView != null) {
            navingView.setRouteOverviewVisible(visible);
        }
    }

    public void setExpandViewVisible(boolean visible) {
        if (mainMapView != null) {
            mainMapView.setExpandViewVisible(visible);
        }
    }

    /**
     * 判断是否连接网络
     *
     * @return
     */
    public boolean isOpenNet() {

        ConnectivityManager manager =
                (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network the result is false; otherwise it is that network's availability
        // flag.
        return (network != null) ? network.isAvailable() : false;
    }

    /**
     * 判断是否打开的gps
     *
     * @return
     */
    public boolean isOpenGps() {
        // Checks only the GPS provider, not other location providers.
        return Settings.Secure.isLocationProviderEnabled(getContentResolver(),
                LocationManager.GPS_PROVIDER);
    }


    /**
     * getPackageInfo throws NameNotFoundException when the package is not installed. The exception
     * is logged, packageInfo stays null and the result is false.
     */
    public boolean isInstallQQMusic() {
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo("com.tencent.qqmusic",
                    0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
            e.printStackTrace();
        }
        return packageInfo != null;
    }

    /**
     * Reuses the single mDialog and creates a new one only if the field is null. Non-cancelable is
     * set again on every call because a freshly built dialog is cancelable by default.
     */
    public void progressDialog(String msg) {
        if (mDialog == null) {
            mDialog = new AlertDialog.Builder(this).create();
        }
        mDialog.setCancelable(false);
        mDialog.setMessage(msg);
        mDialog.show();
    }

    public void progressSearchDialog(String msg) {
        progressDialog(msg);
    }


    // bind the UMA service and start advertising
    public void doPresenter() {
        // Builds a new MapConnection on every call and passes it to bindService. Advertising
        // starts only if mService already holds a service when bindUMAService returns, because
        // neither method assigns it.
        mServiceConnection = new MapConnection(this);
        bindUMAService();
        if (mService != null) {
            LogUtils.v(TAG, "UIE COME onCreate   mService.startServiceAdvertising()");
            mService.startServiceAdvertising();
        }
    }

    /**
     * bind to UMA service
     **/
    private void bindUMAService() {
        // Start and bind happen only while no service is held. startService before bindService
        // keeps the service running apart from the binding, which is why doUnbindService also
        // calls stopService.
        if (mService == null) {

            // The extras give the service the icon resources and the app-name title to use for its
            // notification.
            mServiceIntent = new Intent(this, UMAProjectorService.class);

            /** Notification LargeIcon resouce id **/
            mServiceIntent.putExtra(
                    "uie.multiaccess.extra.NOTIFICATION_LARGE_ICON",
                    R.mipmap.logo);

            /** Notification SmallIcon resource id **/
            mServiceIntent.putExtra(
                    "uie.multiaccess.extra.NOTIFICATION_SMALL_ICON",
                    R.mipmap.logo);

            /** Notification Title resource string **/
            mServiceIntent.putExtra(
                    "uie.multiaccess.extra.NOTIFICATION_TITLE",
                    getString(R.string.app_name));

            LogUtils.v("hg", "UIE COME bindUMAService startService ");
            startService(mServiceIntent);
            // BIND_AUTO_CREATE creates the service if needed. The boolean result decides whether
            // doUnbindService will unbind later.
            mIsBound = bindService(mServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

        }
    }

    /**
     * unbind from MultiAccess service
     **/
    public void doUnbindService() {
        // Any exception from unbind or stop is logged and ignored. mIsBound is cleared either way,
        // so a failed unbind is not tried again.
        if (mIsBound) {
            try {
                unbindService(mServiceConnection);
                /** Stop Multi Access Service **/
                stopService(mServiceIntent);
            } catch (Exception e) {
                LogUtils.d("ldp", e.toString());
            }

            mIsBound = false;
        }
    }


    /**
     * Tears down in this order: the music connection, the Bluetooth receiver, the projector
     * service, the binding, the map view, then the world, offline-data and POI singletons,
     * location, the music lists and the native environment. Finally it kills its own process, so
     * no field or static state carries over to the next launch.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The music teardown runs only if a music connection was made.
        if(qPlayController!=null && isMusicConnected){
            qPlayController.Distroy();
        }

        LogUtils.v("hg", "UIE COME activity onDestroy ");
        if (bluetoothBroadcastReceiver != null) {
            unregisterReceiver(bluetoothBroadcastReceiver);
        }
        // The service is told to stop while mService still refers to it, before the binding is
        // released.
        if (mService != null) {
            mService.stop();
        }
        doUnbindService();
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        mMapView = null;

        WorldManager.getInstance().cleanup();

        OfflineDataManager.getInstance().onDestroy();

        PoiQuery.getInstance().cleanup();
        LogUtils.v("hg", "UIE COME locationController close before");
        if(locationController!=null){
            locationController.close();
        }
        LogUtils.v("hg", "UIE COME locationController close after");
        // These fields are now null, so isStartedMusic and resetData would throw if something
        // called them after this point.
        musicListData = null;
        musicPlayData = null;
        randomPlayData = null;
        RadioQueue = null;

        AppConfig.locationSuccess = false;
        NativeEnv.cleanup();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * Shows at most one lock-screen dialog; later calls do nothing until dismissLockScreenDialog
     * clears the field.
     */
    public void showLockScreenDialog(){
        if(mLockScreenDialog == null){
            mLockScreenDialog = new LockScreenDialog(this);
            mLockScreenDialog.setCancelable(false);
            mLockScreenDialog.show();
        }
    }

    public void dismissLockScreenDialog(){
        if(mLockScreenDialog!=null){
            mLockScreenDialog.dismiss();
            mLockScreenDialog = null;
        }
    }

    /**
     * Sensors are registered on resume and unregistered on pause, so they run only while the
     * activity is in the foreground. The map view gets the matching lifecycle calls.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mMapView != null) {
            mMapView.onResume();
            LogUtils.v("hg", "UIE COME onResume");
        }
        if(senserController!=null){
            senserController.registerSensor();
        }
    }

    /**
     * Sensors and the map are paused before the superclass call.
     */
    @Override
    protected void onPause() {
        LogUtils.v("hg","UIE COME onPause");
        if(senserController!=null){
            senserController.unRegisterSensor();
        }
        if (mMapView != null) {
            mMapView.onPause();
        }
        super.onPause();

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * 显示免责声明
     */
    private CustomDialog disclaimerDialog;
    /**
     * Non-cancelable, so a touch outside or the back button cannot dismiss it. While it is
     * showing, onBackPressed ends the process instead.
     */
    public void showDisclaimerDialog(){
        closeAllDialog();
        disclaimerDialog = new CustomDialog.Builder(this).createDialogType(CustomDialog.DIALOG_TYPE_DISCLAIMER);
        disclaimerDialog.setCancelable(false);
        disclaimerDialog.show();
    }

    /**
     * 许可证对话框
     */
    public CustomDialog appLicenseDialog;
    /**
     * Closes the tracked dialogs and then shows the licence dialog built from type code 11.
     */
    public void showAppLincenseDialog(){
        closeAllDialog();
        appLicenseDialog = new CustomDialog.Builder(this).createDialogType(11);
        appLicenseDialog.show();
    }

    /**
     * 是否删除收藏点
     */
    private CustomDialog favoriteDeleteDialog;
    /**
     * Like most show methods here, it first calls closeAllDialog and then keeps the new dialog in
     * its own field, so a later closeAllDialog can dismiss it.
     */
    public void showFavoriteDeleteDialog(){
        closeAllDialog();
        favoriteDeleteDialog = new CustomDialog.Builder(this).createDialogType(CustomDialog.DIALOG_TYPE_FAVORITE_DELETE);
        favoriteDeleteDialog.show();
    }

    /**
     * 连接音乐平台
     */
    private CustomDialog musicConnectDialog;
    public void showMusicConnectDialog(){
        closeAllDialog();
        musicConnectDialog = new CustomDialog.Builder(this).createDialogType(CustomDialog.DIALOG_TYPE_MUSIC_CONNECTION);
        musicConnectDialog.show();
    }

    /**
     * 断开音乐连接
     */
    private CustomDialog musicDisconnectDialog;
    public void showMusicDisconnectDialog(){
        closeAllDialog();
        musicDisconnectDialog = new CustomDialog.Builder(this).createDialogType(CustomDialog.DIALOG_TYPE_MUSIC_DISCONNECTION);
        musicDisconnectDialog.show();
    }

    /**
     * 再次连接音乐
     */
    private CustomDialog musicReconnectDialog;
    /**
     * This dialog is kept in a field, but closeAllDialog does not dismiss it, so it stays up when
     * another dialog opens.
     */
    public void showMusicReconnectDialog(){
        closeAllDialog();
        musicReconnectDialog = new CustomDialog.Builder(this).createDialogType(CustomDialog.DIALOG_TYPE_MUSIC_RECONNECTION);
        musicReconnectDialog.show();
    }

    /**
     * 安装音乐平台
     */
    private CustomDialog uninstallMusicDialog;
    public void showUninstallMusicDialog(){
        closeAllDialog();
        uninstallMusicDialog = new CustomDialog.Builder(this).createDialogType(CustomDialog.DIALOG_TYPE_MUSIC_UNINSTALL);
        uninstallMusicDialog.show();
    }

    /**
     * 设置偏好的路线类型
     */
    private RouteTypeDialog routeTypeDialog;
    /**
     * Built through RouteTypeDialog's own Builder rather than a CustomDialog type code.
     */
    public void showRouteTypeDialog(){
        closeAllDialog();
        RouteTypeDialog.Builder builder = new RouteTypeDialog.Builder(this);
        routeTypeDialog = builder.create();
        routeTypeDialog.show();
    }

    /**
     * 是否退出导航
     */
    public CustomDialog exitNaviDialog;
    public void showExitNaviDialog(){
        closeAllDialog();
        exitNaviDialog = new CustomDialog.Builder(this).createDialogType(CustomDialog.DIALOG_TYPE_EXIT_NAVI);
        exitNaviDialog.show();
    }

    private CustomDialog exitNaviRerouteFailDialog;
    public void showExitNaviRerouteFailDialog(){
        closeAllDialog();
        exitNaviRerouteFailDialog = new CustomDialog.Builder(this).createDialogType(CustomDialog.DIALOG_TYPE_EXIT_NAVI_REROUTE_FAIL);
        exitNaviRerouteFailDialog.show();
    }

    /**
     * 删除下载数据
     */
    private CustomDialog downloadDeleteDialog;
    /**
     * Unlike the other show methods, the three delete dialogs do not close other dialogs first.
     */
    public void showDownloadDeleteDialog(){
        downloadDeleteDialog = new CustomDialog.Builder(this).createDialogType(CustomDialog.DIALOG_TYPE_DOWNLOAD_DELETE);
        downloadDeleteDialog.show();
    }

    /**
     * 无法删除正则下载的数据
     */
    private CustomDialog downloadCannotDeleteDialog;
    public void showDownloadCannotDeleteDialog(){
        downloadCannotDeleteDialog = new CustomDialog.Builder(this).createDialogType(CustomDialog.DIALOG_TYPE_DOWNLOAD_CANNOT_DELETE);
        downloadCannotDeleteDialog.show();
    }

    /**
     * 无法删除CRM数据
     */
    private CustomDialog downloadCRMCannotDeleteDialog;
    public void showDownloadCRMCannotDeleteDialog(){
        downloadCRMCannotDeleteDialog = new CustomDialog.Builder(this).createDialogType(CustomDialog.DIALOG_TYPE_DOWNLOAD_CMR_CANNOT_DELETE);
        downloadCRMCannotDeleteDialog.show();
    }

    /**
     * 下载完成
     */
    private CustomDialog downloadCompleteDialog;
    public void showDownloadCompleteDialog(){
        closeAllDialog();
        downloadCompleteDialog = new CustomDialog.Builder(this).createDialogType(CustomDialog.DIALOG_TYPE_DOWNLOAD_COMPLETE);
        downloadCompleteDialog.show();
    }

    /**
     * Calls dismiss on every listed field that is non-null, whether or not it is showing; isAll
     * adds the shared mDialog. The disclaimer, licence, reconnect and download dialogs are not
     * dismissed here, and no field is cleared.
     */
    private void closeAllDialog(boolean isAll){
        if(isAll && mDialog != null )mDialog.dismiss();
        if(favoriteDeleteDialog!=null) favoriteDeleteDialog.dismiss();
        if(musicConnectDialog!=null) musicConnectDialog.dismiss();
        if(musicDisconnectDialog!=null) musicDisconnectDialog.dismiss();
        if(uninstallMusicDialog!=null) uninstallMusicDialog.dismiss();
        if(routeTypeDialog!=null) routeTypeDialog.dismiss();
        if(exitNaviDialog!=null) exitNaviDialog.dismiss();
        if(exitNaviRerouteFailDialog!=null) exitNaviRerouteFailDialog.dismiss();
    }

    /**
     * The form used by the show methods, which leaves mDialog open.
     */
    private void closeAllDialog(){
        closeAllDialog(false);
    }


    /**
     * Captures the window through the drawing cache of the decor root view: it enables and builds
     * the cache, cuts a bitmap of the view's width by height from 0,0, and destroys the cache
     * afterwards. The view must already be laid out, since createBitmap rejects a zero width or
     * height.
     */
    public Bitmap screenShot() {
        int width = getWindow().getDecorView().getRootView().getWidth();
        int height = getWindow().getDecorView().getRootView().getHeight();
        View view = getWindow().getDecorView().getRootView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap bmp = Bitmap.createBitmap(view.getDrawingCache(), 0, 0,
                width, height);
        view.destroyDrawingCache();
        return bmp;
    }

    /**
     * Outside the disclaimer, a back press that no page consumes needs a second press within the
     * interval to exit. Example: a press at 10,000 ms against the initial 0 gives 10,000 > 2000,
     * so the toast shows and 10,000 is stored; a press at 11,500 gives 1,500 ≤ 2000 and the
     * process exits.
     */
    @Override
    public void onBackPressed() {
        if(disclaimerDialog!=null && disclaimerDialog.isShowing()){
            // Back while the disclaimer dialog is showing ends the process at once.
            System.exit(0);
        }else{
            if (!isGoBack()) {
                if ((System.currentTimeMillis() - currentBackPressedTime) > BACK_PRESSED_INTERVAL) {
                    currentBackPressedTime = System.currentTimeMillis();
                    showToast(R.string.exit_app);
                } else {
                    System.exit(0);
                }
            }
        }
    }

    /**
     * Returns true when back was consumed. On the main map it only closes the POI bottom bar and
     * its long-press point; with no bar showing it returns false, so onBackPressed moves toward
     * exit. On any other page it calls that page's own back handling and returns true, including
     * codes that have no case here, which then do nothing.
     */
    private boolean isGoBack() {
        boolean isReturn = true;
        if (pageStauts == 0) {
            if (poiBottomView != null && poiBottomView.isShow()) {
                poiBottomView.hideView();
                downCarLockView();
                if (mMapView != null) {
                    mMapView.removeLongClickPoi();
                }
            } else {
                isReturn = false;
            }
        } else {
            // An exception from a page's back handling is logged, and back is still reported as
            // consumed.
            try {
                switch (pageStauts) {
                    case 1:
                        searchMainView.onBackPressed();
                        break;
                    case 2:
                        // Undoes the addGoSrchResultListFrom made when viewChange case 2 opened
                        // the list as page 2; page 10 does not undo it.
                        searchResultListView.onBackPressed();
                        viewChangeController.removeGoSrchResultListFrom();
                        break;
                    case 3:
                        searchMapView.onBackPressed();
                        break;
                    case 4:
                        poiDetailView.onBackPressed();
                        break;
                    case 5:
                        citySelectView.onBackPressed();
                        break;
                    case 6:
                        aroundSelectView.onBackPressed();
                        break;
                    case 9:
                        searchMainView.onBackPressed();
                        break;
                    case 10:
                        searchResultListView.onBackPressed();
                        break;
                    case 11:
                        navingView.onBackPressed();
                        break;
                    case 12:
                    case 13:
                        pickPointView.onBackPressed();
                        break;
                    case 14:
                        favoriteView.hideView();
                        favoriteView.back();
                        break;
                    case 15:
                        settingView.onBackPressed();
                        break;
                    // The music main page is closed here directly and returns to page 0 without
                    // calling resetMainMap.
                    case 17:
                        mainMapView.setToolMusicIcon(false);
                        musicMainView.hideView();
                        pageStauts = 0;
                        break;
                    case 18:
                        musicMainView.returnMusicPlay();
                        break;
                    case 19:
                        musicMainView.onBackMusicPlayPressed();
                        break;
                    case 20:
                        musicSearchView.onBackPressed();
                        break;
                    case 21:
                        routePlanView.onBackPressed();
                        break;
                    case 22:
                        routeDetailView.onBackPressed();
                        break;
                    case 23:
                        naviRouteView.goBack();
                        break;
                    case 24:
                        downloadView.onBackPressed();
                        break;
                    case 25:
                        aboutView.back();
                        break;
                    case 26:
                        disclaimerView.back();
                        break;
                }
            }catch (Exception e){
                LogUtils.v(TAG," isGoBack exception "+e.getMessage());
            }

        }
        return isReturn;
    }


    /**
     * Central page switcher. Most cases hide every page except the map, build the target page,
     * record where it was opened from in viewChangeController and set pageStauts. Several cases
     * read those recorded origins to pick their destination, so the set and add calls made on the
     * way in decide where a later return lands. Codes with no case do nothing.
     */
    public void viewChange(int newState) {
        switch (newState) {
            // 搜索首页
            case 1:
                hideAllViewExceptMapView();

                initSearchMainView();
                searchMainView.showSearchIcon();

                pageStauts = 1;
                viewChangeController.setGoSearchFrom(0);
                break;
            // 从搜索首页进入搜索结果列表
            case 2:
                hideAllViewExceptMapView();
                initSearchResultList();

                viewChangeController.addGoSrchResultListFrom();
                // Page 2 when isStartNaviBtnBySrchResultList holds and page 10 otherwise; the same
                // test decides whether the list shows its search-map icon.
                if (isStartNaviBtnBySrchResultList()) {
                    pageStauts = 2;
                    searchResultListView.setSearchMapIcon(true);
                } else {
                    pageStauts = 10;
                    searchResultListView.setSearchMapIcon(false);
                }
                break;
            // 从搜索结果列表进入地图找点
            case 3:
                hideAllViewExceptMapView();
                initSearchMapView();

                // Map search hides the toolbar and turns off map long-press. Origin 0 records that
                // it was opened from the result list, which case 4 uses to return there; case 6
                // records 1 for POI detail.
                mainMapView.setToolbarVisible(false);
                mapController.setMapLongClickStatus(false);
                viewChangeController.setGoMapSrchResultFrom(0);

                pageStauts = 3;
                break;
            case 4:
                hideAllViewExceptMapView();
                // Returns from map search by origin: 0 goes to the result list (page 2) and 1 to
                // POI detail (page 4). With any other origin the pages are only hidden and
                // pageStauts stays as it was.
                if (viewChangeController.isSameGoMapSrchResultFrom(0)) {
                    initSearchResultList();
                    pageStauts = 2;
                } else if (viewChangeController.isSameGoMapSrchResultFrom(1)) {
                    initPoiDetailView();
                    pageStauts = 4;
                }

                break;
            case 5:
                hideAllViewExceptMapView();
                initPoiDetailView();

                viewChangeController.setGoPoiDetailFrom(0);

                pageStauts = 4;
                break;
            case 6:
                hideAllViewExceptMapView();
                initSearchMapView();
                mainMapView.setToolbarVisible(false);
                mapController.setMapLongClickStatus(false);

                viewChangeController.setGoMapSrchResultFrom(1);

                pageStauts = 3;
                break;
            case 7:
                hideAllViewExceptMapView();
                initCityView();

                viewChangeController.addGoCityListFrom();
                pageStauts = 5;
                break;
            case 8:
                hideAllViewExceptMapView();
                initSearchMainView();

                // After city selection, search home opens without its icon (page 9) when
                // isSameCityListFroms holds, and with it (page 1) otherwise.
                if (viewChangeController.isSameCityListFroms()) {
                    searchMainView.hideSearchIcon();
                    pageStauts = 9;
                } else {
                    searchMainView.showSearchIcon();
                    pageStauts = 1;
                }
                break;

            case 9:
                hideAllViewExceptMapView();

                // Returns from the result list by origin: 4 goes back to around search (page 6)
                // and marks it as reached from the main view; 0 goes to search home with its icon
                // (page 1); any other origin goes to search home without it (page 9).
                if (viewChangeController.isSameGoSrchResultListFrom(4)) {
                    viewChangeController.setGoAroundFromBackMainView();
                    initAroundSelectView();
                    pageStauts = 6;
                } else if (viewChangeController.isSameGoSrchResultListFrom(0)) {
                    initSearchMainView();
                    searchMainView.showSearchIcon();
                    pageStauts = 1;
                } else {
                    initSearchMainView();
                    searchMainView.hideSearchIcon();
                    pageStauts = 9;
                }

                break;
            case 10:
                hideAllViewExceptMapView();
                initAroundSelectView();
                pageStauts = 6;
                aroundSelectView.updateList();
                break;
            case 11:
                hideAllViewExceptMapView();

                // Returns from around search. If it was reached from the main view, origin 3
                // resets the main map and any other origin opens search home and clears the search
                // origin. Otherwise origins 0 to 3 lead to search home, POI detail, map search
                // (with its marks redrawn) and the main map. With no match pageStauts keeps its
                // old value.
                if (viewChangeController.isGoAroundFromBackMainView()) {
                    if (viewChangeController.isSameGoAroundFrom(3, false)) {
                        resetMainMap();
                    } else {
                        initSearchMainView();
                        pageStauts = 1;
                        viewChangeController.resetSearchFrom();
                    }
                } else if (viewChangeController.isSameGoAroundFrom(0, true)) {

                    initSearchMainView();
                    pageStauts = 1;
                } else if (viewChangeController.isSameGoAroundFrom(1, true)) {

                    initPoiDetailView();
                    pageStauts = 4;
                } else if (viewChangeController.isSameGoAroundFrom(2, true)) {

                    initSearchMapView();
                    mapController.setMapLongClickStatus(false);
                    pageStauts = 3;
                    refreshSearchMapResult();
                } else if (viewChangeController.isSameGoAroundFrom(3, true)) {
                    resetMainMap();
                }
                break;
            case 12:
                hideAllViewExceptMapView();
                // Opens the naviRouteView page (23) only when isInitGoSearchFrom holds; otherwise
                // the main map is reset.
                if (viewChangeController.isInitGoSearchFrom()) {
                    naviRouteView.initView();
                    naviRouteView.resetView(false);
                    naviRouteView.showView();
                    pageStauts = 23;
                } else {

                    resetMainMap();
                }
                break;
            case 13:
                hideAllViewExceptMapView();
                initSearchResultList();
                pageStauts = 2;
                break;
            case 14:
                hideAllViewExceptMapView();
                initSearchMapView();
                mapController.setMapLongClickStatus(false);
                pageStauts = 3;
                break;
            case 16:
                hideAllViewExceptMapView();
                naviRouteView.initView();
                naviRouteView.resetView(false);
                naviRouteView.showView();
                pageStauts = 23;
                break;
            case 20:
                hideAllViewExceptMapView();
                initSearchMainView();
                searchMainView.hideSearchIcon();
                pageStauts = 9;
                break;
            case 21:
                hideAllViewExceptMapView();
                if (viewChangeController.isSameGoRouteMainFrom(1)) {
                    if (viewChangeController.isSameGoSearchFrom(0)) {
                        initPoiDetailView();
                        pageStauts = 4;
                    } else {
                        resetMainMap();
                    }
                } else {
                    resetMainMap();
                }
                break;
            case 22:
                hideAllViewExceptMapView();
                // Removes every POI except the long-press point before the route page opens.
                mMapView.removePoiExceptLClickPoi();
                setMapCarLockView(true);
                naviRouteView.initView();
                naviRouteView.resetView(false);
                naviRouteView.showView();
                pageStauts = 23;
                break;
            case 23:
                // Leaves active navigation. The navigating page exits and case 34 rebuilds the
                // route plan page, setting page 21. The car icon leaves navigation mode, the
                // routes are redrawn with the selected index and count, and the route plan's
                // countdown is cancelled.
                exitNaviToMap();
                viewChange(34);

                mMapView.setCarOverlayIconByNaviStatus(false);

                naviController.isNeedZoomOut = true;
                naviController.resetRoutes(naviController.routeCollection, naviController.selectedRouteIndex);
                if(routePlanView!=null){
                    routePlanView.setRouteSchemeLines(naviController.routeCollection.num, naviController.selectedRouteIndex);
                    routePlanView.cancelDownTimer();
                }
                break;
            case 24:
                hideAllViewExceptMapView();
                pickPointView.initView();
                pickPointView.showView();
                switch (pickPointFrom){
                    case GEOCODER_TYPE_HOME:
                    case GEOCODER_TYPE_COMPANY:
                        pageStauts = 12;
                        break;
                    case GEOCODER_TYPE_ROUTE:
                        pageStauts = 13;
                        break;
                }
                mainMapView.setMapCarLockView(true);
                mainMapView.setMapZoomVisible(true);
                mapController.setMapLongClickStatus(false);
                // Clears every POI, the route overlay and the navigation line before point picking
                // starts.
                mMapView.removeAllPoi();
                mMapView.removeRouteOverlay(true);
                naviController.clearNaviLineOverlay();
                break;

            case 25:
                hideAllViewExceptMapView();
                // Uses case 20 to open search home without its icon (page 9), then overrides the
                // search origin with 2.
                viewChange(20);
                viewChangeController.setGoSearchFrom(2);
                mainMapView.setMapCarLockView(true);
                mainMapView.setMapZoomVisible(true);
                break;
            case 26:
                hideAllViewExceptMapView();
                favoriteView.initView();
                favoriteView.showView();
                pageStauts = 14;
                break;
            case 27:
                hideAllViewExceptMapView();
                initSearchMapView();
                // Records origin 1, which case 11 later maps back to POI detail.
                viewChangeController.addGoAroundFrom(1);
                aroundTypeController.showAroundView();
                pageStauts = 6;
                break;
            case 28:
                hideAllViewExceptMapView();
                settingView.initView();
                settingView.showView();
                pageStauts = 15;
                break;
            case 29:
                hideAllViewExceptMapView();
                viewChangeController.setGoRouteMainFrom(1);
                naviRouteView.initView();
                naviRouteView.resetView(true);
                naviRouteView.showView();
                pageStauts = 23;
                break;
            case 30:
                hideAllViewExceptMapView();
                // Opens the music page and switches on the music toolbar icon, but leaves
                // pageStauts unchanged.
                musicMainView.initView();
                musicMainView.showView();
                mainMapView.setToolMusicIcon(true);
                break;
            case 31:
                // Opens music search over the current pages without hiding them first.
                musicSearchView.initView();
                musicSearchView.showView();
                pageStauts = 20;
                break;
            case 34:
                hideAllViewExceptMapView();
                initRouteSchemeView();
                setRouteOverviewVisible(false);
                // The route plan is shown north-up with the filing map status off.
                mMapView.setMapOrientedNorth();
                mMapView.setFilingMapStatus(false);
                pageStauts = 21;
                break;
            case 35:
                hideAllViewExceptMapView();
                initRouteSchemeDetailView();
                pageStauts = 22;
                break;
            case 36:
                hideAllViewExceptMapView();
                naviRouteView.initView();
                naviRouteView.resetView(true);
                naviRouteView.showView();
                pageStauts = 23;
                break;
            // Starts the navigating page. The route plan is hidden and a paused simulation is
            // resumed. pageStauts becomes 11, so car-lock messages 109 and 110 take their
            // navigation branch, and the car icon switches to navigation mode.
            case 19:
                hideAllViewExceptMapView();
                if (routePlanView != null) {
                    routePlanView.hideView();
                }
                initNavingView();
                if(naviController.isAutoSimulation() && navingView!=null){
                    navingView.setNaviSpeedPause();
                    if(naviController.getSimulationPause()){
                        naviController.resumeSimulation();
                    }
                }
                pageStauts = 11;
                mMapView.setCarOverlayIconByNaviStatus(true);
                mainMapView.setToolbarVisible(false);
                locationController.showLocationPosition(mMapView);
                break;
            case 37:
                hideAllViewExceptMapView();
                downloadView.initView();
                downloadView.showView();
                pageStauts = 24;
                break;
            case 38:
                hideAllViewExceptMapView();
                aboutView.initView();
                aboutView.showView();
                pageStauts = 25;
                break;
            case 39:
                hideAllViewExceptMapView();
                disclaimerView.initView();
                disclaimerView.showView();
                pageStauts = 26;
                break;
        }
    }

    /**
     * Redraws the marks with the current markIndex before refreshing the map-search list.
     */
    private void refreshSearchMapResult() {
        mapController.drawPoiMark(markIndex, mMapView);
        if (searchMapView != null) {
            searchMapView.refreshSearchMapView();
        }
    }

    public void exitNaviToMap() {
        if (navingView != null) {
            navingView.exitNaviToMap();
        }
    }

    /**
     * 获取兴趣点与自车位置之间的距离
     *
     * @param point
     * @return
     */
    public String getPoiDistanceWithGPS(Point point) {
        // Distance between the given point and locationPoint as computed by NaviCoreUtil, turned
        // into display text by AppInfoUtil.
        int distance = NaviCoreUtil.distance(point, locationPoint);
        return AppInfoUtil.getFormatDistance(distance);
    }

    public boolean isFinsh() {
        return this.isFinishing();
    }

    /**
     * Passed to the projector service only when one is held; otherwise the request and its
     * listener are dropped.
     */
    public void startAudioDucking(UMAProjectorService.AudioDuckingResponseListener listener) {
        if (mService != null) {
            mService.startAudioDucking(listener);
        }
    }

    public void stopAudioDucking(UMAProjectorService.AudioDuckingResponseListener listener) {
        if (mService != null) {
            mService.stopAudioDucking(listener);
        }
    }

    /**
     * 导航是否为正北模式
     */
    public boolean isNavNorthMode() {
        // Setting value 0 means north mode; any other value means it is not.
        int result = settingController.getNorth2DMode();
        return result == 0;
    }

    public void upCarLockView() {
        if (mainMapView != null) {
            mainMapView.upCarLockView();
        }
    }

    public void downCarLockView() {
        if (mainMapView != null) {
            mainMapView.downCarLockView();
        }
    }

    /**
     * 隐藏除地图以外的所有视图
     */
    public void hideAllViewExceptMapView() {
        // Hides every page except navingView and routePlanView, then restores the main map's
        // toolbar and search bar and turns its music icon off. Each view is null-checked, so this
        // can run before initView has built them.
        if (searchMapView != null) {
            searchMapView.hideView();
        }
        if (searchMainView != null) {
            searchMainView.hideView();
        }
        if (citySelectView != null) {
            citySelectView.hideView();
        }
        if (aroundSelectView != null) {
            aroundSelectView.hideView();
        }
        if (searchResultListView != null) {
            searchResultListView.hideView();
        }
        if (poiDetailView != null) {
            poiDetailView.hideView();
        }
        if (settingView != null) {
            settingView.hideView();
        }
        if (pickPointView != null) {
            pickPointView.hideView();
        }
        if (favoriteView != null) {
            favoriteView.hideView();
        }
        if (mainMapView != null) {
            mainMapView.setToolbarVisible(true);
            mainMapView.setToolMusicIcon(false);
            mainMapView.setSearchBarVisible(View.VISIBLE);
        }
        if (musicMainView != null) {
            musicMainView.hideView();
        }
        if (musicSearchView != null) {
            musicSearchView.hideView();
        }
        if (routeDetailView != null) {
            routeDetailView.hideView();
        }
        if (poiBottomView != null) {
            poiBottomView.hideView();
        }
        if (naviRouteView != null) {
            naviRouteView.hideView();
        }
        if (downloadView != null) {
            downloadView.hideView();
        }
        if (aboutView != null) {
            aboutView.hideView();
        }
        if (disclaimerView != null) {
            disclaimerView.hideView();
        }
    }

    /**
     * 回到地图主页
     */
    public void resetMainMap() {
        // Full return to the main map. It clears the pages, every overlay except the long-press
        // point, the navigation line and any pending delayed end of navigation, and reapplies the
        // map setting from getMapTmc. It shows zoom and car lock, turns long-press back on, clears
        // all origins and sets page 0; last, the car is placed at locationPoint and locked.
        hideAllViewExceptMapView();
        hideKeyboard();
        if (mMapView != null) {
            mMapView.setFilingMapStatus(false);
            mMapView.removePoiExceptLClickPoi();
            mMapView.removeRouteOverlay(true);
            mMapView.setMapOrientedNorth();
        }
        if (naviController != null) {
            naviController.clearNaviLineOverlay();
            naviController.isManualEndNavi(true);
            naviController.removeDelayEndNavi();
            settingView.settingMapTmc(settingController.getMapTmc());
        }
        setMapZoomVisible(true);
        setMapCarLockView(true);
        setRouteOverviewVisible(false);
        setExpandViewVisible(false);
        if (mapController != null) {
            mapController.setMapLongClickStatus(true);
        }
        mainMapView.setCameraVisible(false);
        viewChangeController.resetAllFrom();
        pageStauts = 0;
        if (mMapView != null) {
            mMapView.setCarPosition(locationPoint, true);
            mMapView.setCarLocked(true);
        }
    }

    /**
     * Hides the navigating and route plan pages and the main view's camera without changing
     * pageStauts.
     */
    public void fromHUBackToApp() {
        if (navingView != null) {
            navingView.hideView();
        }
        if (routePlanView != null) {
            routePlanView.hideView();
        }
        if (mainMapView != null) {
            mainMapView.setCameraGone();
        }
    }

    /**
     * Sets fontScale to 1.0 on every lookup, so the system font-size setting does not resize text
     * in these layouts.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.fontScale = 1.0f;
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }


    /**
     * 设置缩放控件的隐藏和显示
     *
     * @param visible
     */
    public void setMapZoomVisible(boolean visible) {
        if (mainMapView != null) {
            mainMapView.setMapZoomVisible(visible);
        }
    }

    public void setMapCarLockView(boolean visible) {
        if (mainMapView != null) {
            mainMapView.setMapCarLockView(visible);
        }
    }

    /**
     * True only when music is connected and either the play list or the radio queue has items. For
     * example, a connection with an empty play list and one queued radio item gives true.
     */
    public boolean isStartedMusic() {
        return isMusicConnected && (!musicPlayData.isEmpty() || !RadioQueue.isEmpty());
    }

    /**
     * 重置数据
     */
    public void resetData() {
        // Stops work in progress without changing the page: the filing map, route calculation and
        // its timer, navigation speech, searches and their timer, all tracked dialogs including
        // mDialog, the navigation origin and both page countdowns. It then sets isNeedRefreshPlay
        // under the same condition as isStartedMusic.
        if(mMapView != null){
            mMapView.removeFilingMap();
        }
        if (naviController != null) {
            naviController.cancelRoute();
            naviController.cancelCalcRouteDownTimer();
            naviController.isPlayNaviText = false;
        }
        //退出关键字
        if(mixtureSearchController!=null){
            mixtureSearchController.cancelAllSearch();
            mixtureSearchController.cancelOnlineSrchDownTimer();
        }
        closeAllDialog(true);

        viewChangeController.resetNaviFrom();
        //navingView
        navingView.cancelDownTimer();

        //remove route plan timer
        routePlanView.cancelDownTimer();

        if(isMusicConnected && (!musicPlayData.isEmpty() || !RadioQueue.isEmpty())){
            isNeedRefreshPlay = true;
        }
    }

    /**
     * search result list and serach icon goSearchFrom
     *
     * @return
     */
    public boolean isStartNaviBtnBySrchResultList() {
        // True when search home shows its search icon, or when the result list was opened with
        // origin 4. A null searchMainView falls through to the origin test.
        return (searchMainView != null && searchMainView.isShowSearchIcon())
                || viewChangeController.isSameGoSrchResultListFrom(4);
    }

    /**
     * set view enable or disable
     *
     * @param limitType
     * @param isLimit
     * @param resid
     */
    public void setViewLimitStatus(View limitType, boolean isLimit, int resid) {
        // A resid of -1 keeps the current background, and the enabled state is the opposite of
        // isLimit. For example, (view, true, -1) disables the view without restyling it. A null
        // view is ignored.
        if(limitType!=null){
            if(resid != -1){
                limitType.setBackgroundResource(resid);
            }
            limitType.setEnabled(!isLimit);
        }
    }


    /**
     * 获取自动发现服务的实例
     **/
    public UMAProjectorService getService() {

        // Returns null while no projector service is held.
        return mService;
    }

    public void showToast(String content){
        // The first call creates the Toast; later calls change its text and show it again, so a
        // new message replaces the one on screen.
        if(toast == null){
            toast = Toast.makeText(MapActivity.this,content, Toast.LENGTH_SHORT);
        }else{
            toast.setText(content);
        }
        toast.show();
    }

    /**
     * Resolves the string resource and shows it through the same reused Toast.
     */
    public void showToast(int rid){
        showToast(getString(rid));
    }
}
