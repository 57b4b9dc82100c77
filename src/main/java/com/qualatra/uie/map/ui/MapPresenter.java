/*
 * Runs a map user interface on the Display passed to the constructor. It builds the map widget and
 * one page object per screen area, then switches between pages by writing the integer pageStauts,
 * which back handling, layout refresh and driver-restriction updates all branch on. Map events
 * arrive as messages on the inner Handler (load finished, POI taps, car lock and unlock, zoom
 * state) and are turned into page and controller calls. Most non-UI work goes to controllers
 * reached through the hosting MapActivity. onCreate must run before createAndShowMap and
 * viewChange, because the page objects and ViewChangeController are only created there.
 */
package com.qualatra.uie.map.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellaza.map.MapRenderer;
import com.ellaza.mapdal.PoiFavorite;
import com.ellaza.poiquery.PoiFavoriteInfo;
import com.qualatra.uie.R;
import com.qualatra.uie.base.map.MapView_Initialize;
import com.qualatra.uie.base.map.NIMapView;
import com.qualatra.uie.base.ui.BaseUMAPresentation;
import com.qualatra.uie.map.controller.MixtureSearchController;
import com.qualatra.uie.map.controller.TTSController;
import com.qualatra.uie.map.controller.ViewChangeController;
import com.qualatra.uie.map.view.NIScaleView;
import com.qualatra.uie.map.view.page.AroundSelectView;
import com.qualatra.uie.map.view.page.CitySelectView;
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
import com.qualatra.uie.map.view.preseter.DialogView;
import com.qualatra.uie.map.view.preseter.FunctionView;
import com.qualatra.uie.map.view.preseter.ToastDialog;
import com.qualatra.uie.tools.log.LogUtils;

import uie.multiaccess.app.UMAKeyboardInputManager;
import uie.multiaccess.app.UMAPresentation;

/**
 * Relies on inherited helpers such as isDriverRestriction, getDefaultDriverRestriction,
 * setDriverRestriction, getKeyboardInputManager, hideKeyboard and setCancelable, whose code lives
 * in the base class.
 */
public class MapPresenter extends BaseUMAPresentation {
	private static final String TAG = MapPresenter.class.getSimpleName();
	private static boolean bHasRunLimited = false;
	/**
	 * Host activity. The constructor casts the passed Context to it, so a presenter can only be
	 * built from a MapActivity; any other context throws ClassCastException.
	 */
	private MapActivity mapActivity;
	/**
	 * Assigned only through setTtsController and stays null until then.
	 */
	public TTSController ttsController;
	/**
	 * Created in onCreate after every page exists, so it is null before onCreate.
	 */
	public MixtureSearchController mixtureSearchController;
	public ViewChangeController viewChangeController;

	/** 背景地图 **/
	public NIMapView mMapView;
	/**
	 * Captured only when the load-finished message (what 1) arrives, so messages 109 and 110 are
	 * ignored until the map has loaded.
	 */
	private MapRenderer mRenderer;
	/**矩尺**/
	public NIScaleView scale_view;
	/**地图容器**/
	public RelativeLayout layout_map;
	/**
	 * Also serves as the container of functionView, musicMainView and pickPointView.
	 */
	public RelativeLayout rootView;

	/**地图**/
	public MainMapView mainMapView;
	/**底栏信息**/
	public PoiBottomView poiBottomView;
	/**搜索**/
	public SearchMainView searchMainView;
	public CitySelectView citySelectView;
	public SearchResultListView searchResultListView;
	public SearchMapView searchMapView;
	public POIDetailView poiDetailView;
	/**附近**/
	public AroundSelectView aroundSelectView;
	/**算路**/
	public RoutePlanView routePlanView;
	public RouteDetailView routeDetailView;
	/**导航**/
	public NavingView navingView;
	public NaviRouteView naviRouteView;
	/**音乐**/
	public MusicMainView musicMainView;
	public MusicSearchView musicSearchView;
	/**公共**/
	public FunctionView functionView;
	public FavoriteView favoriteView;
	/**
	 * Created in onCreate before initView, so it exists when the pages are constructed.
	 */
	public ToastDialog toastDialog;
	public DialogView dialogView;
	public PickPointView pickPointView;
	public NewSettingView settingView;

	private long currentBackPressedTime = 0;
	private final static int BACK_PRESSED_INTERVAL = 2000;// 2.0 s

	/**
	 * Code of the page now shown, read by isGoBack, updateLayoutByPageStauts,
	 * isClosePageByDriverRestrict, updateDriverRestrictionUI and the handler. resetMainMap sets 0
	 * (plain map); viewChange sets the rest, e.g. 1 search main, 2 or 10 result list, 3 search
	 * map, 4 POI detail, 5 city select, 6 around select, 9 search main with hidden search icon, 11
	 * navigating, 12 or 13 pick point, 14 favorites, 15 settings, 20 music search, 21 route plan,
	 * 22 route detail, 23 navigation route, 24 from case 37.
	 */
	public int pageStauts = 0;
	/**
	 * Set by callers before viewChange(24): "home" and "company" give page 12, "route" gives 13,
	 * and any other value, the empty default included, leaves pageStauts unchanged. It must not be
	 * null, because a switch on a null String throws NullPointerException.
	 */
	public String pickPointFrom = "";

	/**
	 * Created with the no-argument constructor, so it runs on the Looper of the thread that built
	 * the presenter. createAndShowMap hands it to the map view as its UI handler, and the toast
	 * methods post their delayed dismissal to it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// map finished loading
				mRenderer = mMapView.getMapRenderer();
				mapActivity.mapController.onMapLoadSucc(mMapView);
				settingView.initMapStatus();
				mapActivity.locationController.setDefaultLocation(mMapView);
				mainMapView.initExpandView();
				mMapView.initRouteStyleLoader();
				mMapView.setCarLocked(true);
				// Restriction starts from the inherited default; the toast call itself shows the
				// note at most once, guarded by a flag on the activity.
				setDriverRestriction(getDefaultDriverRestriction());
				if (isDriverRestriction()) {
					showDriverRestrictionToast();
				}
				mainMapView.setDriverRestriction(isDriverRestriction());
				mainMapView.resetLayoutToHU(false);
				break;
			case 100: {
				// zoom buttons state
				Bundle b = msg.getData();
				// Bundle.getBoolean returns false when a key is absent, so a message without data
				// hides both buttons.
				boolean zoomInEnable = b.getBoolean("zoomIn");
				boolean zoomOutEnable = b.getBoolean("zoomOut");
				if (mainMapView != null) {
					mainMapView.setZoomOutVisible(zoomInEnable);
					mainMapView.setZoomInVisible(zoomOutEnable);
				}
				break;
			}
			case 105: {
				// show bottom bar for a clicked poi
				PoiFavorite poiFavorite = (PoiFavorite) msg.obj;
				if (poiFavorite != null) {
					poiBottomView.setPoiFavorite(poiFavorite);
					// Distance is measured from the GPS position to displayPos, while the reverse
					// geocode below uses pos.
					poiBottomView.setPoiDistance(mapActivity.getPoiDistanceWithGPS(poiFavorite.displayPos));
					poiBottomView.showView();
					mainMapView.setToolbarVisible(false);
					// The car-lock button and search tool get a left offset of 250 and the map
					// centre shifts by 0.32; message 108 and hideAllViewExceptMapView undo these
					// with downCarLockView, a shift of 0 and an offset of 15.
					upCarLockView(250, 0, 0, 15);
					mainMapView.setToolSearchLayoutPosition(250, 0, 0, 0);
					mMapView.setMapViewShiftX(0.32F);
					mainMapView.resetLayoutToHU(true);
					poiBottomView.resetLayoutToHU();
					// Besides resetLayoutToHU(true), this tag is the only difference from message
					// 106, which sets "poi_popup_address" before the same reverse geocode.
					mapActivity.geocodeTpye = "poi_popup_name";
					mapActivity.reverseGeoController.doReverseGeocoderNoDialog(poiFavorite.pos);
				}
				break;
			}
			case 106: {
				// show bottom bar for a clicked point, resolved by address
				PoiFavorite fav = (PoiFavorite) msg.obj;
				if (fav != null) {
					poiBottomView.setPoiFavorite(fav);
					poiBottomView.setPoiDistance(mapActivity.getPoiDistanceWithGPS(fav.displayPos));
					poiBottomView.showView();
					mainMapView.setToolbarVisible(false);
					upCarLockView(250, 0, 0, 15);
					mainMapView.setToolSearchLayoutPosition(250, 0, 0, 0);
					mMapView.setMapViewShiftX(0.32F);
					mainMapView.resetLayoutToHU(false);
					poiBottomView.resetLayoutToHU();
					mapActivity.geocodeTpye = "poi_popup_address";
					mapActivity.reverseGeoController.doReverseGeocoderNoDialog(fav.pos);
				}
				break;
			}
			case 107:
				// select a poi on the search result map
				if (pageStauts == 3) {
					PoiFavorite favorite = (PoiFavorite) msg.obj;
					if (favorite != null) {
						mapActivity.mapController.setMarkIndexBySelectPoi(favorite.pos);
						mapActivity.mapController.drawPoiMark(mapActivity.markIndex, mMapView);
						searchMapView.refreshSearchMapView();
					}
				}
				break;
			case 108:
				// hide the poi bottom bar
				poiBottomView.hideView();
				downCarLockView();
				// The toolbar comes back only on the plain map page; other pages keep their own
				// toolbar state.
				if (pageStauts == 0) {
					mainMapView.setToolbarVisible(true);
				}
				mMapView.setMapViewShiftX(0.0F);
				mainMapView.resetLayoutToHU(false);
				break;
			case 109:
				// car unlocked
				if (mMapView != null && mRenderer != null) {
					// During navigation (11) unlocking closes the expanded view and shows the zoom
					// and overview controls. On the plain map the car is moved to the last
					// location while unlocked, and every other page ignores the message.
					if (pageStauts == 11) {
						mapActivity.naviController.closeOnceExpandView();
						mMapView.setCarLocked(false);
						setMapZoomVisible(true);
						setMapCarLockView(false);
						setExpandViewVisible(false);
						setRouteOverviewVisible(true);
						navingView.resetLayoutToHU();
					} else if (pageStauts == 0) {
						mMapView.setCarPosition(mapActivity.locationPoint, false);
						mMapView.setCarLocked(false);
					}
				}
				break;
			case 110:
				// car locked
				if (mMapView != null && mRenderer != null) {
					if (pageStauts == 11) {
						mMapView.setCarLocked(true);
						setRouteOverviewVisible(false);
						setMapZoomVisible(false);
						setMapCarLockView(false);
						mapActivity.naviController.setRouteOverviewClicked(false);
						mapActivity.naviController.openExpandView();
						// Auto navigation recentres the map on the car, and auto simulation also
						// sets the renderer's world centre to the car position.
						if (mapActivity.naviController.isAutoNavi()) {
							mMapView.setCarPositionMoveMapCenter();
						}
						if (mapActivity.naviController.isAutoSimulation()) {
							mRenderer.setWorldCenter(mMapView.getCarPosition());
						}
						mMapView.setDefaultZoomLevel();
						// The navigation layout is not refreshed while the function view is open.
						if (functionView != null && !functionView.isShow()) {
							navingView.resetLayoutToHU();
						}
					} else {
						// Any page other than 11, including 0, relocks the car onto
						// mapActivity.locationPoint.
						mMapView.setCarPosition(mapActivity.locationPoint, true);
						mMapView.setCarLocked(true);
					}
				}
				break;
			default:
				break;
			}
		}
	};

	public MapPresenter(Context outerContext, Display display) {
		super(outerContext, display);
		mapActivity = (MapActivity) outerContext;
	}

	public void setTtsController(TTSController ttsController) {
		this.ttsController = ttsController;
	}

	/**
	 * The layout must be inflated before any findViewById. The controllers are built after
	 * initView, so every page field is already set when they receive this presenter.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.uie_map_presenter);
		toastDialog = new ToastDialog((RelativeLayout)findViewById(R.id.toast_view),this);
		dialogView = new DialogView((RelativeLayout)findViewById(R.id.dialog_view),this);
		initView();
		mixtureSearchController = new MixtureSearchController(mapActivity, this);
		viewChangeController = new ViewChangeController(mapActivity,this);
		viewChangeController.init();
	}

	/**
	 * A null view is ignored; otherwise the view is disabled exactly when driverRestriction is
	 * true.
	 */
	public void setViewEnable(View view, boolean driverRestriction) {
		if (view != null) {
			view.setEnabled(!driverRestriction);
		}
	}

	public void setViewEnable(View view, boolean driverRestriction, int enableIcon, int disAbleIcon) {
		if (view != null) {
			view.setEnabled(!driverRestriction);
			// Passing -1 for either icon resource leaves the background untouched and only the
			// enabled state changes.
			if ((enableIcon != -1) && (disAbleIcon != -1)) {
				if (driverRestriction) {
					view.setBackgroundResource(enableIcon);
				} else {
					view.setBackgroundResource(disAbleIcon);
				}
			}
		}
	}

	/**
	 * Every page except mainMapView is recreated on each call. Only poiBottomView and the two
	 * music pages get initView here; the others get it from their init helper or the viewChange
	 * case that shows them.
	 */
	private void initView() {
		rootView = (RelativeLayout) findViewById(R.id.layout_mapview_pre);
		if(mainMapView==null){
			layout_map=(RelativeLayout)findViewById(R.id.layout_map_pre);
			mainMapView = new MainMapView(mapActivity, this, layout_map);
		}
		mainMapView.initView();
		mainMapView.resetLayoutToHUForAppStart();
		mainMapView.resetView(true);

		searchMainView = new SearchMainView(mapActivity, this, (LinearLayout)findViewById(R.id.search_main_ll_pre));
		citySelectView = new CitySelectView(mapActivity, this, (LinearLayout)findViewById(R.id.search_city_ll_pre));
		searchResultListView = new SearchResultListView(mapActivity, this, (LinearLayout)findViewById(R.id.search_result_list_ll_pre));
		searchMapView = new SearchMapView(mapActivity, this, findViewById(R.id.search_map_info_rl_pre));
		poiDetailView = new POIDetailView(mapActivity, this, (LinearLayout)findViewById(R.id.search_poi_detail_ll_pre));
		aroundSelectView = new AroundSelectView(mapActivity, this, (LinearLayout)findViewById(R.id.around_select_ll_pre));
		routePlanView = new RoutePlanView(mapActivity, this, (LinearLayout)findViewById(R.id.route_scheme_main_rl_pre));
		routeDetailView = new RouteDetailView(mapActivity, this, (LinearLayout)findViewById(R.id.route_scheme_detail_ll_pre));
		navingView = new NavingView(mapActivity, this, (LinearLayout)findViewById(R.id.naving_info_ll_pre));
		poiBottomView = new PoiBottomView(mapActivity, this, (LinearLayout)findViewById(R.id.point_bottom_bar_tv_pre));
		poiBottomView.initView();
		naviRouteView = new NaviRouteView(mapActivity, this, (LinearLayout)findViewById(R.id.navi_main_new_ll_pre));
		musicMainView = new MusicMainView(mapActivity, this, (RelativeLayout)findViewById(R.id.layout_mapview_pre));
		musicMainView.initView();
		musicSearchView = new MusicSearchView(mapActivity, this, (LinearLayout)findViewById(R.id.music_search_ll_pre));
		musicSearchView.initView();
		functionView = new FunctionView(mapActivity, this, rootView);
		favoriteView = new FavoriteView(mapActivity, this, (LinearLayout)findViewById(R.id.history_list_ll_pre));
		pickPointView = new PickPointView(mapActivity, this, (RelativeLayout)findViewById(R.id.layout_mapview_pre));
		settingView = new NewSettingView(mapActivity, this, (LinearLayout)findViewById(R.id.setting_ll_pre));
	}
	
	/**
	 * When MapView_Initialize.mapState exists it is reused, but its heading is forced to 0 and
	 * elevation to 90 first, which changes that shared static object. A null result leaves
	 * mMapView null, so nothing is attached and viewChange stays inert.
	 */
	public void createAndShowMap() {
		if (MapView_Initialize.mapState == null) {
			mMapView = MapView_Initialize.getInstance().createMapView(mapActivity, null);
		} else {
			MapView_Initialize.mapState.heading = 0;
			MapView_Initialize.mapState.elevation = 90;
			mMapView = MapView_Initialize.getInstance().createMapView(mapActivity, MapView_Initialize.mapState);
		}
		if (mMapView != null) {
			mMapView.setUiHandler(handler);
			mMapView.setMapPresenter(this);
			layout_map = (RelativeLayout) findViewById(R.id.layout_map_pre);
			// Fixed 800 by 416 pixel size, the same region screenShot copies.
			RelativeLayout.LayoutParams relLayoutParams = new RelativeLayout.LayoutParams(800, 416);
			// Index 0 puts the map beneath all other children of the container.
			layout_map.addView(mMapView, 0, relLayoutParams);
			scale_view = (NIScaleView) findViewById(R.id.scale_view_pre);
			// Starts with black, the same colours setScaleViewColor uses for day.
			scale_view.setScaleColor(Color.BLACK);
			scale_view.updateScaleTextColor(Color.BLACK);	
			mMapView.setNIScalView(scale_view);
		}
	}

	/**
	 * Black scale for day and white for night; it does nothing until createAndShowMap has found
	 * scale_view.
	 */
	public void setScaleViewColor(boolean isDay) {
		if(scale_view!=null){
			if(isDay){
				scale_view.setScaleColor(Color.BLACK);
				scale_view.updateScaleTextColor(Color.BLACK);	
			}else{
				scale_view.setScaleColor(Color.WHITE);
				scale_view.updateScaleTextColor(Color.WHITE);	
			}
		}
	}

	/**
	 * Each init helper below runs initView, resetView(true) and showView on its page, in that
	 * order.
	 */
	private void initNavingView() {
		navingView.initView();
		navingView.resetView(true);
		navingView.showView();
	}

	private void initRouteSchemeView() {
		routePlanView.initView();
		routePlanView.resetView(true);
		routePlanView.showView();
		// Route planning also shows the zoom and car-lock buttons and removes the search bar from
		// the layout.
		setMapZoomVisible(true);
		setMapCarLockView(true);
		setSearchBarVisible(View.GONE);
	}

	private void initRouteSchemeDetailView() {
		routeDetailView.initView();
		routeDetailView.resetView(true);
		routeDetailView.showView();
	}

	private void initSearchMapView() {
		searchMapView.initView();
		searchMapView.resetView(true);
		searchMapView.showView();
	}

	private void initCityView() {
		citySelectView.initView();
		citySelectView.resetView(true);
		citySelectView.showView();
	}

	public void initAroundSelectView() {
		aroundSelectView.initView();
		aroundSelectView.resetView(true);
		aroundSelectView.showView();
	}

	public void onSubAroundItemToPoiSearch() {
		// Around search from a long press (from-code 3) needs the city of the long-click point.
		// When it is unknown (null name and id -1) the entry is removed and a toast shown instead.
		if (viewChangeController.isSameGoAroundFrom(3,true)){
			// Both must be unknown to stop; a known id with a null name, or the reverse, still
			// runs the search.
			if (mapActivity.longClickCityName == null && mapActivity.longClickCityId == -1) {
				viewChangeController.removeGoSrchResultListFrom();
				showToastDialog(getResources().getString(R.string.poi_invalid));
				// A progress dialog left open by the caller is dismissed, since no search will
				// follow.
				if(dialogView!=null&&dialogView.isShowing()){
					dialogView.dismiss();
				}
				return;
			}
			mixtureSearchController.poiSearch(true, mMapView.getLongClickPoint(), mapActivity.longClickCityName, mapActivity.longClickCityId);
		} else if (viewChangeController.isSameGoAroundFrom(2,true) 
				|| viewChangeController.isSameGoAroundFrom(1,true)) {
			// markIndex must be inside mItems; an index out of range or a null entry falls back to
			// poiSearch(true) without a centre point.
			if(mapActivity.mItems.size()>mapActivity.markIndex){
				PoiFavoriteInfo mResultList = mapActivity.mItems.get(mapActivity.markIndex);
				if (mResultList != null && mResultList.fav != null) {
					// When isExistGoAroundFromByIndex(3) holds, the long-click city name and id
					// are sent along with the selected result's displayPos.
					if (viewChangeController.isExistGoAroundFromByIndex(3)) {
						mixtureSearchController.poiSearch(true, mResultList.fav.displayPos,
								mapActivity.longClickCityName, mapActivity.longClickCityId);
					} else {
						mixtureSearchController.poiSearch(true, mResultList.fav.displayPos);
					}
				}else{
					mixtureSearchController.poiSearch(true);
				}
			}else{
				mixtureSearchController.poiSearch(true);
			}
		} else {
			mixtureSearchController.poiSearch(true);
		}
	}

	private void initPoiDetailView() {
		poiDetailView.initView();
		poiDetailView.resetView(true);
		poiDetailView.showView();
	}

	private void initSearchMainView() {
		searchMainView.initView();
		searchMainView.resetView(true);
		searchMainView.showView();
	}

	/**
	 * The hint shows only when the field is empty; unlike setInputFinishSrchHint, whitespace
	 * counts as text here.
	 */
	public void initSrchHintStauts(EditText et, TextView tv) {
		if (et != null && tv != null) {
			if(et.getText().toString().length()==0){
				tv.setVisibility(View.VISIBLE);	
			}else{
				tv.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Null or blank text shows the hint. Afterwards only pages 1, 6 and 20 refresh the layout of
	 * their owning view.
	 */
	private void setInputFinishSrchHint(TextView hintTv, String text) {
		if (hintTv != null) {
			if (text == null || text.trim().length() == 0) {
				hintTv.setVisibility(View.VISIBLE);
			} else {
				hintTv.setVisibility(View.GONE);
			}
			if (pageStauts == 1) {
				if (searchMainView != null) {
					searchMainView.resetLayoutToHU();
				}
			} else if (pageStauts == 6) {
				if (aroundSelectView != null) {
					aroundSelectView.resetLayoutToHU(true);
				}
			} else if (pageStauts == 20) {
				if (musicSearchView != null) {
					musicSearchView.resetLayoutToHU(false);
				}
			}
		}
	}

	/**
	 * Does nothing when the inherited keyboard manager is null. Both callbacks move their work
	 * onto the activity's UI thread with runOnUiThread before touching any view.
	 */
	public void showKeyboard(final TextView searchTv,final EditText et,final TextView hintTv) {
		UMAKeyboardInputManager mgr = getKeyboardInputManager();
		if (mgr != null) {
			mgr.initialize(et, UMAPresentation.KeyboardType.HU_NATIVE_KEYBOARD);
			mgr.setTitle(getResources().getString(R.string.search_keyword));
			mgr.setUMAKeyboardInputManagerListener(new UMAKeyboardInputManager.UMAKeyboardInputManagerListener() {

				@Override
				public void inputFinished(final TextView tv, final String finalStr) {
					mapActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							setInputFinishSrchHint(hintTv, finalStr);
							tv.setText(finalStr);
							// Non-blank input starts the search by clicking searchTv; blank input
							// only updates the text and the hint.
							if (!"".equals(finalStr.trim())&&searchTv!=null) {
								searchTv.performClick();
							}
						}
					});
				}

				@Override
				public void inputError(TextView tv, int errorCode, final String finalStr) {
					mapActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// The error text is the editerror string followed by the entered text,
							// and passing null to the hint helper always shows the hint.
							showToastDialog((getResources().getString(R.string.editerror)) + finalStr);
							setInputFinishSrchHint(hintTv, null);
						}
					});
				}
			});
			mgr.showKeyboard();
		}
	}

	/**
	 * Removes the long-click POI and all renderer annotations, then hides the keyboard even when
	 * no map view exists.
	 */
	public void searchPre() {
		if(mMapView!=null){
			mMapView.removeLongClickPoi();
			if(mMapView.getMapRenderer()!=null)
				mMapView.getMapRenderer().removeAllAnnotations();	
		}
		hideKeyboard();
	}

	private void initSearchResultList() {
		searchResultListView.initView();
		searchResultListView.resetView(true);
		searchResultListView.showView();
	}

	/**
	 * This and the next two setters are null-checked delegates, so calls before initView are
	 * ignored.
	 */
	public void setSearchBarVisible(int visibility) {
		if (mainMapView != null) {
			mainMapView.setSearchBarVisible(visibility);
		}
	}
	
	private void setRouteOverviewVisible(boolean visibility) {
		if (navingView != null) {
			navingView.setRouteOverviewVisible(visibility);
		}
	}

	public void setExpandViewVisible(boolean visibility) {
		if (mainMapView != null) {
			mainMapView.setExpandViewVisible(visibility);
		}
	}

	/**
	 * Needs onCreate to have run, because dialogView is used without a null check.
	 */
	public void progressDialog(String progressDialogMsg) {
		dialogView.setMsg(progressDialogMsg);
		dialogView.show();
	}

	public void progressSearchDialog(String progressDialogMsg) {
		progressDialog(progressDialogMsg);
	}
	
	@Override
	protected void onDestroy() {
		LogUtils.v("hg", "UIE COME p onDestroy");
		super.onDestroy();
		if(mMapView!=null){
		}
	}

	@Override
	protected void onResume() {
		LogUtils.v("hg", "UIE COME p onResume");
		// The map view is resumed only once createAndShowMap has created it.
		if(mMapView!=null){
			mMapView.onResume();
			
		}
	}
	
	@Override
	protected void onPause() {
		LogUtils.v("hg", "UIE COME p onPause");
		super.onPause();
		// The map view is paused only when it exists and View.isActivated also returns true.
		if(mMapView!=null&&mMapView.isActivated()){
			mMapView.onPause();
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * 收藏夹删除对话框显示
	 */
	public void showFavoriteDeleteDialog() {
		functionView.showView(1, -1);
	}

	public void showRouteTypeDialog() {
		functionView.showView(8, -1);
	}

	/**
	 * 关闭对话框
	 */
	public void closeAllDialog() {
		// Each overlay is null-checked, so this can be called before onCreate.
		if (functionView != null) {
			functionView.hideView();
		}
		if (toastDialog != null) {
			toastDialog.hideView();
		}

		if (dialogView != null) {
			dialogView.hideView();
		}
	}

	/**
	 * Copies the top-left 800 by 416 pixels of the window's drawing cache, the same size
	 * createAndShowMap gives the map, then destroys the cache.
	 */
	public Bitmap screenShot(){
		View view = this.getWindow().getDecorView();
		view.buildDrawingCache();
		int widths = 800;
		int heights = 416;
		view.setDrawingCacheEnabled(true);
		Bitmap bmp = Bitmap.createBitmap(view.getDrawingCache(), 0, 0,
				widths, heights);
		view.destroyDrawingCache();
		return bmp;
	}
	
	public void showDriverRestrictionToast(){
		// The flag lives on the activity, so the note appears once even across several calls from
		// the load handler.
		if(!mapActivity.isShowDriverRestrictionToast()){
			showDRToast(mapActivity.getString(R.string.driver_restriction_note));
			mapActivity.setShowDriverRestrictionToast(true);
		}
	}
	
	public void showToastDialog(String msg){
		showToastDialog(msg,false);
	}

	/**
	 * Unlike showToastDialog, this always shows and relayouts at once. After 1500 ms it hides the
	 * toast with hideView and refreshes the function view's layout, skipping both if the toast is
	 * already gone.
	 */
	public void showDRToast(String msg) {
		toastDialog.setMsg(msg);
		toastDialog.show();
		toastDialog.resetLayoutToHU();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (toastDialog.isShow()) {
					toastDialog.hideView();
					if(functionView!=null){
						functionView.resetLayoutToHU();
					}
				}
			}

		}, 1500L);	
	}
	
	/**
	 * Suppressed while functionView is open or before onCreate; isClear only controls the
	 * immediate relayout. The delayed runnable dismisses after 1500 ms unless the toast is already
	 * hidden.
	 */
	public void showToastDialog(String msg,boolean isClear) {
		if (functionView != null && toastDialog != null && !functionView.isShow() ) {
			toastDialog.setMsg(msg);
			toastDialog.show();
			if(isClear){
				toastDialog.resetLayoutToHU();
			}
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (toastDialog.isShow()) {					
						toastDialog.dismiss();
					}
				}

			}, 1500L);	
		}	
	}
	
	@Override
	public void onBackPressed() {
		// The presenter finishes only when isGoBack reports that nothing used the back key.
		if(!isGoBack()){
			finish();
		}
	}

	/**
	 * On page 0 the key closes the function view first, otherwise the POI bottom bar; with neither
	 * open it returns false and the presenter finishes. On other pages an open function view is
	 * closed first; otherwise the current page handles back, and unknown codes still count as
	 * handled. goBack is set before each page call, so an exception logged in the catch still
	 * returns true and finish is skipped.
	 */
	private boolean isGoBack() {
		boolean goBack = false;
		if(pageStauts == 0){
			goBack=false;
			if ((functionView.isShow() || poiBottomView.isShow())) {
				goBack=true;
				if (functionView.isShow()) {
					functionView.hideViewToHU();
				} else if(poiBottomView.isShow()){	
					poiBottomView.goClose();
				}
				// Once both overlays are closed the back key becomes cancelable again.
				if(!functionView.isShow() && !poiBottomView.isShow()){
					setHUBackKeyCancelable(true);
				}
			}
		}else if (functionView != null && functionView.isShow()) {
				functionView.hideViewToHU();

			goBack=true;
		} else {
			try{
			switch (pageStauts) {
			case 1:
				goBack=true;
				searchMainView.onBackPressed();
				break;
			case 2:
				goBack=true;
				searchResultListView.onBackPressed();
				// Page 2 also pops the result-list origin, while page 10 goes back without doing
				// so.
				viewChangeController.removeGoSrchResultListFrom();
				break;
			case 3:
				goBack=true;
				searchMapView.onBackPressed();
				break;
			case 4:
				goBack=true;
				poiDetailView.onBackPressed();
				break;
			case 5:
				goBack=true;
				citySelectView.onBackPressed();
				break;
			case 6:
				goBack=true;
				aroundSelectView.onBackPressed();
				break;
			case 9:
				goBack=true;
				searchMainView.onBackPressed();
				break;	
			case 10:	
				goBack=true;
				searchResultListView.onBackPressed();
				break;
			case 11:
				goBack=true;
				navingView.onBackPressed();
				break;
			case 12:
			case 13:
				goBack=true;
				pickPointView.onBackPressed();
				break;
			case 14:
				goBack=true;
				favoriteView.hideView();
				favoriteView.back();
				break;
			case 15:
				goBack=true;
				settingView.onBackPressed();
				break;
			case 17:
				goBack=true;
				musicMainView.onBackPressed();
				break;
			case 18:
				goBack=true;
				musicMainView.returnMusicPlay();
				musicMainView.resetMusicPlayLayoutToHU();
				break;
			case 19:
				goBack=true;
				musicMainView.onBackMusicPlayPressed();
				break;
			case 20:
				goBack=true;
				musicSearchView.onBackPressed();
				break;
			case 21:
				goBack=true;
				routePlanView.onBackPressed();
				break;
			case 22:
				goBack=true;
				routeDetailView.onBackPressed();
				break;
			case 23:
				goBack=true;
				naviRouteView.goBack();
				break;
			default:
				goBack=true;
				break;
			}
			}catch(Exception e){
				LogUtils.v(TAG, " isGoBack exception " + e.getMessage());
			}
		}	
		return goBack;
	}

	/**
	 * Most cases hide every page, show one, and set pageStauts. ViewChangeController records where
	 * the user came from, so cases 4, 8, 9, 11, 12 and 21 can choose the return page. Nothing
	 * happens until createAndShowMap has set mMapView; case 30 leaves pageStauts unchanged and
	 * case 31 hides nothing.
	 */
	public void viewChange(int pageName) {
		if (mMapView != null) {
			switch (pageName) {
			case 1:
				hideAllViewExceptMapView();
				initSearchMainView();
				searchMainView.setSrchIconVisible(true);
				searchMainView.setListDefaultPosition();
				searchMainView.showSearchIcon();
				pageStauts = 1;
				viewChangeController.setGoSearchFrom(0);
				searchMainView.setDriverRestriction(isDriverRestriction());
				searchMainView.resetLayoutToHU();
				break;
			case 2:
				hideAllViewExceptMapView();
				initSearchResultList();
				viewChangeController.addGoSrchResultListFrom();
				// Page 2 with the map icon when isStartNaviBtnBySrchResultList holds, otherwise
				// page 10 without it.
				if (isStartNaviBtnBySrchResultList()) {
					pageStauts = 2;
					searchResultListView.setSearchMapIcon(true);
				} else {
					pageStauts = 10;
					searchResultListView.setSearchMapIcon(false);
				}
				searchResultListView.resetLayoutToHU(true);
				break;
			case 3:
				hideAllViewExceptMapView();
				mainMapView.setToolbarVisible(false);
				initSearchMapView();
				upCarLockView(15,0, 0, 15);
				mapActivity.mapController.setMapLongClickStatus(false);
				viewChangeController.setGoMapSrchResultFrom(0);
				pageStauts = 3;
				break;
			case 4:
				hideAllViewExceptMapView();
				// Origin 0 is recorded by case 3 and origin 1 by case 6; any other origin leaves
				// every page hidden and pageStauts unchanged.
				if (viewChangeController.isSameGoMapSrchResultFrom(0)) {
					initSearchResultList();
					mainMapView.setToolbarVisible(true);
					downCarLockView();
					pageStauts = 2;
					searchResultListView.resetLayoutToHU(true);
				} else if (viewChangeController.isSameGoMapSrchResultFrom(1)) {
					initPoiDetailView();
					mainMapView.setToolbarVisible(true);
					downCarLockView();
					pageStauts = 4;
				}
				break;
			case 5:
				hideAllViewExceptMapView();
				initPoiDetailView();
				pageStauts = 4;
				break;
			case 6:
				hideAllViewExceptMapView();
				mainMapView.setToolbarVisible(false);
				initSearchMapView();
				upCarLockView(15,0, 0, 15);
				mapActivity.mapController.setMapLongClickStatus(false);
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
				// Returning from the city list shows search main with its icon hidden as page 9
				// when isSameCityListFroms holds, and with the icon as page 1 otherwise.
				if (viewChangeController.isSameCityListFroms()) {
					searchMainView.hideSearchIcon(false);
					pageStauts = 9;
				} else {
					searchMainView.showSearchIcon(false);
					pageStauts = 1;
				}
				break;
			case 9:
				hideAllViewExceptMapView();
				// Result-list origin 4 goes back to around select, origin 0 to search main as page
				// 1, and anything else to search main as page 9.
				if (viewChangeController.isSameGoSrchResultListFrom(4)) {
					viewChangeController.setGoAroundFromBackMainView();
					pageStauts = 6;
					initAroundSelectView();
				} else if (viewChangeController.isSameGoSrchResultListFrom(0)) {
					initSearchMainView();
					searchMainView.showSearchIcon(false);
					pageStauts = 1;
					searchMainView.setDriverRestriction(isDriverRestriction());
				} else {
					initSearchMainView();
					searchMainView.hideSearchIcon(false);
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
				// The around-select origin decides the return page: origin 3 resets to the main
				// map, 0 gives search main, 1 POI detail, and 2 the search map with its marks
				// redrawn. No match leaves every page hidden.
				if (viewChangeController.isGoAroundFromBackMainView()) {
					if (viewChangeController.isSameGoAroundFrom(3,false)) {
						  resetMainMap();
					} else {
						initSearchMainView();
						searchMainView.showSearchIcon(false);
						pageStauts = 1;
						viewChangeController.resetSearchFrom();
					}
				} else if (viewChangeController.isSameGoAroundFrom(0,true)) {
					initSearchMainView();
					searchMainView.showSearchIcon(false);
					pageStauts = 1;
				} else if (viewChangeController.isSameGoAroundFrom(1,true)) {
					initPoiDetailView();
					pageStauts = 4;
				} else if (viewChangeController.isSameGoAroundFrom(2,true)) {
					mainMapView.setToolbarVisible(false);
					initSearchMapView();
					upCarLockView(15,0, 0, 15);
					mapActivity.mapController.setMapLongClickStatus(false);
					pageStauts = 3;
					refreshSearchMapResult();
				} else if (viewChangeController.isSameGoAroundFrom(3,true)) {
					resetMainMap();
				}
				break;
			case 12:
				hideAllViewExceptMapView();
				// Without isInitGoSearchFrom this falls back to the plain main map.
				if (viewChangeController.isInitGoSearchFrom()) {
					naviRouteView.initView();
					naviRouteView.resetView(false);
					naviRouteView.showView();
					pageStauts = 23;
				}else{
					resetMainMap();
				}
				break;
			case 13:
				hideAllViewExceptMapView();
				initSearchResultList();
				searchResultListView.resetLayoutToHU(true);
				pageStauts = 2;
				break;
			case 14:
				hideAllViewExceptMapView();
				initSearchMapView();
				mapActivity.mapController.setMapLongClickStatus(false);
				pageStauts = 3;
				break;
			case 16:
				hideAllViewExceptMapView();
				naviRouteView.initView();
				naviRouteView.resetView(false);
				naviRouteView.showView();
				pageStauts = 23;
				break;
			case 19:
				hideAllViewExceptMapView();
				if(routePlanView != null){
					routePlanView.hideView();
				}
				upCarLockView(15,0, 0, 15);
				initNavingView();
				if(mapActivity.naviController.isAutoSimulation() && navingView != null){
					navingView.setNaviSpeedPause();
				}				
				pageStauts = 11;
				mMapView.setCarOverlayIconByNaviStatus(true);
				mainMapView.setToolbarVisible(false);
				mapActivity.locationController.showLocationPosition(mMapView);
				navingView.resetLayoutToHU();
				//获取焦点
				if (mapActivity.isMusicConnected) {
					LogUtils.d("ldp", "获取音频焦点");
					mapActivity.isAbandonAudio = true;
					if (mapActivity.isPlaying) {
						mapActivity.Player.resetAudioVolume();
						mapActivity.Player.setAbandonAudio();
					}
				}
				break;
			case 20:
				hideAllViewExceptMapView();
				initSearchMainView();
				searchMainView.setDriverRestrictionByNaviSrch(isDriverRestriction());
				searchMainView.hideSearchIcon(false);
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
				}else{
					resetMainMap();
				}
				break;
			case 22:
				hideAllViewExceptMapView();
				mMapView.removePoiExceptLClickPoi();
				setMapCarLockView(true);
				naviRouteView.initView();
				naviRouteView.resetView(false);
				naviRouteView.showView();
				pageStauts = 23;
				break;		
			case 23:
				// Leaving navigation calls viewChange(34) recursively, which shows route planning
				// as page 21. Only after that are the map state, the car icon and the previous
				// routes restored, and the plan view is set to the selected route.
				exitNaviToMap();
				viewChange(34);
				mMapView.resetMapStateAfter();
				mMapView.setCarOverlayIconByNaviStatus(false);
				mapActivity.naviController.isNeedZoomOut=true;
				mapActivity.naviController.resetRoutes(mapActivity.naviController.routeCollection, mapActivity.naviController.selectedRouteIndex);
				if(routePlanView!=null){
					routePlanView.setRouteSchemeLines(mapActivity.naviController.routeCollection.num, mapActivity.naviController.selectedRouteIndex);					
					routePlanView.cancelDownTimer();
				}
				//放弃焦点
				if(mapActivity.isMusicConnected && mapActivity.isAbandonAudio){
					LogUtils.d("ldp", "释放音频焦点");
					mapActivity.isAbandonAudio = false;
					if(mapActivity.isPlaying){
						mapActivity.Player.resetAudioVolume();
					}  				
				}
				break;
			case 24:
				hideAllViewExceptMapView();
				pickPointView.initView();
				pickPointView.showView();
				mainMapView.setToolbarInVisible();
				// A value outside the three listed leaves pageStauts at its previous value.
				switch(pickPointFrom){
				case "home":
				case "company":
					pageStauts = 12;
					break;
				case "route":
					pageStauts = 13;
					break;
				}	
				mainMapView.setMapCarLockView(true);
				mainMapView.setMapZoomVisible(true);
				mapActivity.mapController.setMapLongClickStatus(false);
				mMapView.removeAllPoi();
				mMapView.removeRouteOverlay(true);
				mapActivity.naviController.clearNaviLineOverlay();
				mainMapView.resetLayoutToHU(false);
				pickPointView.resetLayoutToHU();
				break;
			case 25:
				hideAllViewExceptMapView();
				// Case 20 sets page 9 and the search-main flags; the origin is then set to 2 after
				// it, so the order of these two lines matters.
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
				viewChangeController.addGoAroundFrom(1);
				mapActivity.aroundTypeController.showAroundView();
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
				musicMainView.initView();
				musicMainView.showView();
				// Music main keeps the previous pageStauts and makes the back key non-cancelable
				// until something sets it back.
				mainMapView.setToolMusicIcon(true);		
				setHUBackKeyCancelable(false);
				break;
			case 31:		
				// Music search opens on top of the current page without hiding anything else.
				musicSearchView.initView();
				musicSearchView.showView();
				pageStauts = 20;
				break;
			case 34:
				hideAllViewExceptMapView();		
				initRouteSchemeView();
				mainMapView.setToolbarVisible(false);
				upCarLockView(15,0, 0, 15);
				setRouteOverviewVisible(false);
				mMapView.setMapOrientedNorth();
				mMapView.setFilingMapStatus(false);
				pageStauts = 21;
				routePlanView.setDriverRestriction(isDriverRestriction());
				routePlanView.resetLayoutToHU(true);
				break;
			case 35:
				hideAllViewExceptMapView();
				initRouteSchemeDetailView();
				mainMapView.setToolbarVisible(false);
				upCarLockView(15,0, 0, 15);
				pageStauts = 22;
				break;
			case 36:
				hideAllViewExceptMapView();
				naviRouteView.initView();
				naviRouteView.resetView(true);
				naviRouteView.showView();
				pageStauts = 23;
				break;
			case 37:
				hideAllViewExceptMapView();
				// Hides every page and only sets the page code; nothing new is shown.
				pageStauts = 24;
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Redraws the mark of mapActivity.markIndex and refreshes the search map view for the current
	 * selection.
	 */
	private void refreshSearchMapResult() {
		mapActivity.mapController.drawPoiMark(mapActivity.markIndex,mMapView);
		searchMapView.refreshSearchMapView();
	}

	public void exitNaviToMap() {
		if(navingView!=null){
			navingView.exitNaviToMap();
		}
	}

	/**
	 * Unlike the null-checked setters, these two use mainMapView directly and need initView to
	 * have run.
	 */
	public void upCarLockView(int left, int top, int right, int bottom) {
		mainMapView.upCarLockViewPresent(left, top, right, bottom);
	}

	public void downCarLockView() {
		mainMapView.downCarLockViewPresent();
	}

	/**
	 * Hides every page except navingView and routePlanView, so callers such as case 19 hide
	 * routePlanView themselves. The function view is also left alone, and the toolbar, search bar
	 * and car-lock position are restored.
	 */
	public void hideAllViewExceptMapView() {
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
			downCarLockView();
		}
		if(musicMainView != null){
			musicMainView.hideView();
		}
		if(musicSearchView != null){
			musicSearchView.hideView();
		}
		if(routeDetailView != null){
			routeDetailView.hideView();
		}	
		if(poiBottomView != null){
			poiBottomView.hideView();
			downCarLockView();
			// Puts the search tool back to a left offset of 15, undoing the 250 set by handler
			// messages 105 and 106.
			mainMapView.setToolSearchLayoutPosition(15 , 0, 0, 0);
		}
		if(naviRouteView != null){
			naviRouteView.hideView();
		}
		
		setSearchBarVisible(View.VISIBLE);
	}

	public void resetView() {
		// Posted with runOnUiThread so it can be called from any thread; the buttons only change
		// once the UI thread runs it.
		mapActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				LogUtils.v("hg", "UIE COME resetView");
				if (mainMapView != null) {
					mainMapView.setToolbarVisible(true);
					downCarLockView();
					mainMapView.setMapCarLockView(true);
					mainMapView.setMapZoomVisible(true);
				}
			}
		});
	}

	/**
	 * Returns to the plain map as page 0 and clears map overlays except the long-click POI. It
	 * stops navigation through naviController and re-enables long click. It also clears every
	 * recorded origin and relocks the car on the last location. hu only controls the final
	 * relayout of mainMapView.
	 */
	public void resetMainMap(boolean hu) {
		hideAllViewExceptMapView();
		hideKeyboard();
		if(mMapView!=null){
			mMapView.setFilingMapStatus(false);
			mMapView.removePoiExceptLClickPoi();
			mMapView.removeRouteOverlay(true);
			mMapView.setMapOrientedNorth();
		}
		if (mapActivity.naviController != null) {
			mapActivity.naviController.clearNaviLineOverlay();
			mapActivity.naviController.isManualEndNavi(true);
			mapActivity.naviController.removeDelayEndNavi();
			// Reapplies settingController.getMapTmc() to the settings page, and only when
			// naviController exists.
			settingView.settingMapTmc(mapActivity.settingController.getMapTmc());
		}
		
		mainMapView.setCameraVisible(false);
		setMapZoomVisible(true);
		setMapCarLockView(true);
		setRouteOverviewVisible(false);
		setExpandViewVisible(false);
		if(mapActivity.mapController!=null){
			mapActivity.mapController.setMapLongClickStatus(true);
		}
		viewChangeController.resetAllFrom();
		pageStauts = 0;
		if (mMapView != null) {
			mMapView.setCarPosition(mapActivity.locationPoint, true);
			mMapView.setCarLocked(true);
		}
		if(hu){
			mainMapView.resetLayoutToHU(true);
		}
		// Runs after pageStauts is 0, so the restriction update reaches the main map branch.
		updateDriverRestrictionUI(isDriverRestriction());
		setHUBackKeyCancelable(true);
	}
	
	public void resetMainMap(){
		resetMainMap(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		LogUtils.d("uie", "onTouchEvent_sub" + event.toString());
		return super.onTouchEvent(event);
	}

	public void setMapZoomVisible(boolean visibility) {
		// Needs initView to have run, because mainMapView is not null-checked here.
		mainMapView.setMapZoomVisible(visibility);
	}

	public void setMapCarLockView(boolean visibility) {
		mainMapView.setMapCarLockView(visibility);
	}

	/**
	 * Stops ongoing work: speech, route calculation, searches, and the count-down timers of
	 * navingView, routePlanView and functionView. It then closes all dialogs and clears the
	 * navigation origin.
	 */
	public void resetData() {		
		mapActivity.ttsController.interruptAudio();
		mapActivity.ttsController.setDuckingSuccess(false);
		if (mMapView != null) {
			mMapView.removeFilingMap();
			mMapView.setMapViewShiftX(0);
		}
		if (mapActivity.naviController != null) {
			mapActivity.naviController.cancelRoute();
			mapActivity.naviController.cancelCalcRouteDownTimer();
			mapActivity.naviController.isPlayNaviText = false;
		}
		if (mixtureSearchController != null) {
			mixtureSearchController.cancelAllSearch();
			mixtureSearchController.cancelOnlineSrchDownTimer();
		}
		closeAllDialog();
		viewChangeController.resetNaviFrom();
		musicMainView.resetListAdapter("");
		navingView.cancelDownTimer();
		routePlanView.cancelDownTimer();
		if(functionView!=null){			
			functionView.cancelDownTimer();
		}
		// When music is connected and either play queue is non-empty, isNeedRefreshPlay is set.
		if(mapActivity.isMusicConnected&&(!mapActivity.musicPlayData.isEmpty() || !mapActivity.RadioQueue.isEmpty())){
			mapActivity.isNeedRefreshPlay = true;
		}
	}

	
	/**
	 * True when search main shows its search icon or the result list was opened from origin 4;
	 * viewChange case 2 uses it to choose page 2 over page 10.
	 */
	public boolean isStartNaviBtnBySrchResultList() {
		boolean isBackMainPage = false;
		if ((searchMainView != null && searchMainView.isShowSearchIcon()) || (viewChangeController.isSameGoSrchResultListFrom(4))) {
			isBackMainPage = true;
		}
		return isBackMainPage;
	}


	/**
	 * Only the view of the current page is refreshed; codes without a case, such as 9, 10, 17 to
	 * 20 and 24, do nothing.
	 */
	public void updateLayoutByPageStauts() {
		switch (pageStauts) {
		case 0:
			if (mainMapView != null) {
				mainMapView.resetLayoutToHU(false);
			}
			if(poiBottomView!=null && poiBottomView.isShow()){
				poiBottomView.resetLayoutToHU();
			}
			break;
		case 2:
			if (searchResultListView != null) {
				searchResultListView.resetLayoutToHU(true);
			}
			break;
		case 1:
			if (searchMainView != null) {
				searchMainView.resetLayoutToHU();
			}
			break;
		case 6:
			if (aroundSelectView != null) {
				aroundSelectView.resetLayoutToHU(true);
			}
			break;
		case 11:
			if (navingView != null) {
				navingView.resetLayoutToHU();
			}
			break;
		case 21:
			if (routePlanView != null) {
				routePlanView.resetLayoutToHU(false);
			}
			break;
		case 12:
		case 13:
			if (pickPointView != null) {
				pickPointView.resetLayoutToHU();
			}
			break;	
		case 15:
			if (settingView != null) {
				settingView.resetLayoutToHU(false);
			}
			break;	
		case 14:
			if (favoriteView != null) {
				favoriteView.resetLayoutToHU(true);
			}
			break;
		case 22:
			if(routeDetailView!=null){
				routeDetailView.resetLayoutToHU(false);
			}
			break;
		case 23:
			if (naviRouteView != null) {
				naviRouteView.resetLayoutToHU();
			}
			break;
		case 3:
			if(searchMapView!=null){
				searchMapView.resetLayoutToHU(false);
			}
			break;
		case 5:
			if(citySelectView!=null){
				citySelectView.resetLayoutToHU(false);
			}
			break;
		case 4:
			if (poiDetailView != null) {
				poiDetailView.resetLayoutToHU();
			}
			break;	
		}

	}
	
	public void updateNightModeUI(boolean isNightMode) {
		// Acts only when the day/night setting returns 2; any other mode ignores the signal.
		if (mapActivity.settingController.getDayNightMode() == 2) {
			if (isNightMode) {
				mapActivity.settingController.setNightMode(false);
			} else {
				mapActivity.settingController.setDayMode(false);
			}
		}
	}
	
	/**
	 * With restriction off no page closes. With it on, pages 1, 5, 6 and 22 always close, page 11
	 * only while naviController.isSimulation, page 14 only when favoriteView.isErasable(), and all
	 * others stay.
	 */
	private boolean isClosePageByDriverRestrict(boolean driverRestriction) {
		boolean isClosePage = false;
		if (!driverRestriction) {
			return isClosePage;
		} else if (driverRestriction) {
			switch (pageStauts) {
			case 1:
			case 5:
			case 6:
			case 22:
				isClosePage = true;
				break;
			case 11:
				if (mapActivity.naviController.isSimulation) {
					isClosePage = true;
				}
				break;
			case 14:
				if (favoriteView.isErasable()) {
					isClosePage = true;
				}
				break;
			default:
				break;
			}
		}

		return isClosePage;
	}
		
	/**
	 * With the function view open on a page that is not closed, only the function view changes and
	 * the method returns. Otherwise the function view is hidden and the current page gets the new
	 * flag. For example, restriction on page 1 closes it, then searchMainView is updated. An
	 * exception is logged and stops any remaining updates.
	 */
	public void updateDriverRestrictionUI(boolean driverRestriction) {
		try{
		if (functionView != null && functionView.isShow()) {
			if (!isClosePageByDriverRestrict(driverRestriction)) {
				// A visible count-down notice restarts its timer; without one, turning restriction
				// on hides the notice view.
				if(functionView.isDownTimerNoticeShow()){
					functionView.startDownTime();
				}else if(driverRestriction){
					functionView.hideNoticeView();
				}
				return;
			} else {
				functionView.hideView();
			}
		}
		switch (pageStauts) {
		case 0:
			mainMapView.setDriverRestriction(driverRestriction);
			mainMapView.resetLayoutToHU(false);
			if(poiBottomView!=null && poiBottomView.isShow()){
				poiBottomView.setDriverRestriction(driverRestriction);
				poiBottomView.resetLayoutToHU();
			}
			break;
		case 1:
			searchMainView.setDriverRestriction(driverRestriction);
			break;
		case 5:
			citySelectView.setDriverRestriction(driverRestriction);
			break;
		case 6:
			aroundSelectView.setDriverRestriction(driverRestriction);
			break;
		case 11:
			navingView.setDriverRestriction(driverRestriction);
			break;
		case 2:
			searchResultListView.setDriverRestriction(driverRestriction);
			searchResultListView.resetLayoutToHU(true);
			break;
		case 3:
			searchMapView.setDriverRestriction(driverRestriction);
			searchMapView.resetLayoutToHU(false);
			break;	
		case 9:
			searchMainView.setDriverRestrictionByNaviSrch(driverRestriction);
			searchMainView.resetLayoutToHU();
			break;
		case 10:
			searchResultListView.setDriverRestriction(driverRestriction);
			searchResultListView.resetLayoutToHU(true);
			break;
		case 14:
			favoriteView.setDriverRestriction(driverRestriction);
			break;
		case 15:
			settingView.setDriverRestriction(driverRestriction);
			settingView.resetLayoutToHU(false);
			break;
		case 17:
			musicMainView.setDriverRestriction(driverRestriction);
			musicMainView.updateExistMainLayoutToHU();
			break;
		case 18:
			musicMainView.setDriverRestriction(driverRestriction);
			break;
		case 19:
			musicMainView.setDriverRestriction(driverRestriction);
			break;		
		case 20:
			musicSearchView.setDriverRestriction(driverRestriction);
			musicSearchView.resetLayoutToHU(false);
			break;
		case 21:
			routePlanView.setDriverRestriction(driverRestriction);
			routePlanView.resetLayoutToHU(false);
			break;
		case 22:
			routeDetailView.setDriverRestriction(driverRestriction);
			break;
		case 23:
			// On page 23 an open function view only has its layout refreshed, and the navigation
			// route view is left unchanged.
			if(functionView!=null&&functionView.isShow()){
				functionView.resetLayoutToHU();
			}else{
				naviRouteView.setDriverRestriction(driverRestriction);
				naviRouteView.resetLayoutToHU();
			}
			break;	
		}
		}catch(Exception e){
			LogUtils.v(TAG, " isGoBack exception " + e.getMessage());
		}
	}	
	
	public void setHUBackKeyCancelable(boolean isCancelable) {
		// setCancelable changes only when this inherited check returns true; otherwise the call
		// does nothing.
		if (isLexus()) {
			setCancelable(isCancelable);
		}
	}
}
