/*
 * Receives location fixes from a LocationClient and turns each into an integer map point stored in
 * the activity's locationPoint. It then moves the car marker and map centre on whichever map view
 * is loaded. On the first fix, gated by the shared AppConfig.locationSuccess flag, it also starts
 * a reverse geocode. The ReversePoint handler gets that result, and setGpsReverseDetail writes the
 * city name, point and id into AppConfig and the search view. initLocation must run before start,
 * stop or close do anything, and initReverse must run first for doReverseGeocoder to act, since it
 * does nothing while mReverse is null.
 */
package com.qualatra.uie.map.controller;

import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.ellaza.android.location.LocationClient;
import com.ellaza.android.location.LocationClientOption;
import com.ellaza.poiquery.PoiQuery;
import com.ellaza.poiquery.PoiQueryInitParams;
import com.ellaza.poiquery.ReverseGeocoder;
import com.ellaza.poiquery.ReverseGeocoderDetail;
import com.qualatra.uie.R;
import com.qualatra.uie.base.AppConfig;
import com.qualatra.uie.base.AppConstant;
import com.qualatra.uie.base.map.NIMapView;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.map.ui.MapPresenter;
import com.qualatra.uie.tools.LogUtil;
import com.qualatra.uie.tools.log.LogUtils;

public class LocationController implements LocationListener {

	private MapActivity mapActivity;
	private MapPresenter mapPresenter;
	private static final String TAG = "LocationController";
	private final boolean openGpsLocation = true;
	/**
	 * Picks the reverse geocoder's starting mode in initReverse and gates the online retry through
	 * isNetOpened; nothing in this class changes it from true.
	 */
	private boolean online = true;
	private ReverseGeocoder mReverse;
	/**
	 * Handler registered with mReverse; it keeps the last point sent so that a failed lookup can
	 * be sent again.
	 */
	private ReversePoint reversePoint;
	private LocationClient mLocationClient;

	public LocationController(MapActivity mapActivity) {
		this.mapActivity = mapActivity;
	}

	public void setMapPresenter(MapPresenter mapPresenter) {
		this.mapPresenter = mapPresenter;
	}

	/**
	 * The presenter's view and the activity's view are checked separately, so locationInfo runs
	 * once for each of them that exists and reports isLoad.
	 */
	@Override
	public void onLocationChanged(Location location) {
		if (mapPresenter != null && mapPresenter.mMapView != null
				&& mapPresenter.mMapView.isLoad) {
			locationInfo(location);
		}
		if (mapActivity != null && mapActivity.mMapView != null
				&& mapActivity.mMapView.isLoad) {
			locationInfo(location);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	public void init(boolean isPresenter) {
		 initLocation(isPresenter);
	}

	/**
	 * Initialises the PoiQuery singleton only if it is not initialised yet, then builds a
	 * ReverseGeocoder bound to a new ReversePoint; with online true the mode starts at 0.
	 * Exceptions are only logged; if one comes before the geocoder is built, mReverse stays null
	 * and doReverseGeocoder does nothing.
	 */
	public void initReverse() {
		try {
			PoiQueryInitParams param = new PoiQueryInitParams();
			if (!PoiQuery.getInstance().isInited()) {
				PoiQuery.getInstance().init(param);
			}
			reversePoint = new ReversePoint();
			mReverse = new ReverseGeocoder(reversePoint);
			mReverse.setMode(online ? 0 : 1);
		} catch (Exception e) {
			LogUtils.e(TAG, e);
		}
	}

	/**
	 * Prefers the presenter's map view when it is loaded; otherwise it returns the activity's
	 * view, even if that view is not loaded or is null.
	 */
	private NIMapView getInvalidMap() {
		NIMapView mMapView = null;
		if (mapPresenter != null && mapPresenter.mMapView != null&& mapPresenter.mMapView.isLoad) {
			mMapView = mapPresenter.mMapView;
		}else {
			mMapView = mapActivity.mMapView;
		}
		return mMapView;
	}

	/**
	 * The client is created and started only while mLocationClient is null, so repeated calls are
	 * ignored until close clears it; isPresenter is not read.
	 */
	public void initLocation(boolean isPresenter) {
		if (mLocationClient == null) {
			LogUtil.saveLog(TAG, " \n\n==========locationPoint =========start=========\n\n");
			mLocationClient = new LocationClient(mapActivity);
			mLocationClient.enableDebug(false, "");
			LocationClientOption option = new LocationClientOption();
			option.setPriority(273);
			option.setResultType(0);
			mLocationClient.setOption(option);
			mLocationClient.addListener( this );
			mLocationClient.start();
		}
	}

	public void changeGpsLocationMode( boolean isNaving ){

	}

	/**
	 * Without network or GPS, the message asks the user to open GPS; otherwise a wait message is
	 * shown. A presenter gets a dialog and the activity gets a toast.
	 */
	public void showLocationMsg(boolean isShowDialog) {
		if (isShowDialog) {
			if (mapActivity != null && (mapActivity.isOpenNet() || mapActivity.isOpenGps())) {
				if (mapActivity.locationPoint != null && (mapActivity.locationPoint.x == 0 || mapActivity.locationPoint.y == 0)) {
					if (mapPresenter != null) {
						mapPresenter.showToastDialog(mapActivity.getString(R.string.getlocation_wait));
					}else {
						mapActivity.showToast(R.string.getlocation_wait);
					}
				}else {
					if( mapPresenter != null ){
						mapPresenter.showToastDialog(mapActivity.getString(R.string.getlocation_wait));
					}else {
						mapActivity.showToast(R.string.getlocation_wait);
					}
				}
			} else {
				if( mapPresenter != null ){
					mapPresenter.showToastDialog(mapActivity.getString(R.string.openGps));
				}else {
					mapActivity.showToast(R.string.openGps);
				}
			}
		}
	}

	/**
	 * Points are degrees times 100000 truncated to int, with x from longitude and y from latitude:
	 * longitude 116.397481 gives x 11639748. The activity's Point is updated in place, not
	 * replaced.
	 */
	public void locationInfo(Location location) {
		try {
			NIMapView mapView = getInvalidMap();
			if (location == null || mapActivity == null || mapView == null) return;
			mapActivity.locationPoint.set((int) (location.getLongitude() * 100000),
					(int) (location.getLatitude() * 100000));
			mapView.setGpsAreaAccurency(location.getAccuracy());
			LogUtil.saveLog(TAG, " locationPoint [" + mapActivity.locationPoint.x + " : " + mapActivity.locationPoint.y +" ]" +
					"  priovider " + location.getProvider());
			// The car and map follow the fix only while a navi controller exists, no navigation is
			// running, and the view is the main map with the car locked.
			if (mapActivity.naviController != null) {
				if (!mapView.isNaving() ) {
					if (mapView.isMainMap() && mapView.carIsLocked() ) {
						mapView.getMapRenderer().setWorldCenter( mapActivity.locationPoint);
						mapView.setMapCenter( mapActivity.locationPoint);
						mapView.setCarPosition( mapActivity.locationPoint,  true);
						mapView.setCarPositionAndArea(mapActivity.locationPoint);
						// Heading is set only when speed is non-zero, as 360 minus the bearing, so
						// a bearing of 90 gives 270.
						if (location.getSpeed() != 0) {
							mapView.setCarOrientedNorth(360 - location.getBearing());
						}
					}
				}
			}
			// 定位成功重新滑动
			if (!AppConfig.locationSuccess) {
				if (getInvalidMap() != null && getInvalidMap().getMapRenderer() != null && isMoveMapCener()) {
					getInvalidMap().getMapRenderer().setWorldCenter( mapActivity.locationPoint);
					getInvalidMap().setMapCenter( mapActivity.locationPoint);
					getInvalidMap().setCarPosition( mapActivity.locationPoint,  true);
				}
				// A zero coordinate counts as no fix yet, so no reverse lookup is issued for it.
				if (mapActivity.reverseGeoController != null && mapActivity.locationPoint.x != 0 && mapActivity.locationPoint.y != 0) {
					doReverseGeocoder( mapActivity.locationPoint);
				}
				// The flag is static and is set even when both steps above were skipped, so this
				// block does not run again until something else clears it.
				AppConfig.locationSuccess = true;
			}
		} catch (Exception e) {
			LogUtils.e(TAG, e);
		}
	}

	/**
	 * Returns false for page states 11, 21 and 22, read from the presenter when one is set and
	 * from the activity otherwise.
	 */
	private boolean isMoveMapCener() {
		boolean flag = true;
		if (mapPresenter != null) {
			if (mapPresenter.pageStauts == 11
					|| mapPresenter.pageStauts == 21
					|| mapPresenter.pageStauts == 22 ) {
				flag = false;
			}
		}else {
			if (mapActivity.pageStauts == 11
					|| mapActivity.pageStauts == 21
					|| mapActivity.pageStauts == 22 ) {
				flag = false;
			}
		}
		return flag;
	}

	/**
	 * 根据坐标点反查地址
	 * @param point
	 */
	private void doReverseGeocoder(Point point) {
		// The point is stored on the handler first so that an error callback can resend it; each
		// lookup starts in mode 1.
		if (mReverse != null) {
			if (reversePoint != null) reversePoint.setPoint(point);
			mReverse.setMode(1);
			mReverse.start(point);
		}
	}

	/**
	 * Ignored when the result or its city is null. AppConfig.cityPoint is set to the activity's
	 * Point object itself, so it changes with later fixes. The city id is updated only when
	 * cityNameIds has the name, and the GPS location is saved last.
	 */
	public void setGpsReverseDetail(ReverseGeocoderDetail result) {
		if (result == null || result.city == null) return;
		AppConfig.cityname = result.city;
		LogUtil.saveLog(TAG, " setGpsReverseDetail city " + result.city + " : poicity " + result.poiCity + " : name " + result.poiName + " : id " + result.type);
		if (mapPresenter != null) {
			if (mapPresenter.searchMainView != null) {
				mapPresenter.searchMainView.updateCityText(AppConfig.cityname);
			}
		}else {
			if (mapActivity.searchMainView != null) {
				mapActivity.searchMainView.updateCityText(AppConfig.cityname);
			}
		}
		AppConfig.cityPoint =  mapActivity.locationPoint;
		if (mapActivity.cityNameIds != null) {
			if(mapActivity.cityNameIds.containsKey(AppConfig.cityname) ){
				AppConfig.cityid = mapActivity.cityNameIds.get(AppConfig.cityname);
				LogUtils.d(TAG, " refreshLocation id " + AppConfig.cityid + " city " + AppConfig.cityname);
			}
		}
		AppConstant.saveSharedGPSLocation( mapActivity);
	}

	/**
	 * Stops any fling, then recentres the map and car on the last fix and refreshes the city by
	 * reverse lookup when both coordinates are non-zero.
	 */
	public void backCarLoction( NIMapView mMapView ){
		if (mMapView == null || mMapView.getMapRenderer() == null) return;
		mMapView.cancelFilingMap();
		mMapView.getMapRenderer().setWorldCenter( mapActivity.locationPoint);
		mMapView.setMapCenter( mapActivity.locationPoint);
		mMapView.setCarPosition( mapActivity.locationPoint,  true);
		if (mapActivity.reverseGeoController != null && mapActivity.locationPoint.x != 0 && mapActivity.locationPoint.y != 0) {
			doReverseGeocoder( mapActivity.locationPoint);
		}
	}

	public void setCarOrient() {
	}

	public void setDefaultLocation( NIMapView mMapView ){
		if( mMapView != null ){
			mMapView.setMapCenter( mapActivity.locationPoint);
			mMapView.setCarPosition( mapActivity.locationPoint,  true);
		}
	}

	public void showLocationPosition(NIMapView mMapView) {
		if (mMapView == null || mMapView.getMapRenderer() == null) return;
		mMapView.getMapRenderer().setWorldCenter( mapActivity.locationPoint);
		mMapView.setMapCenter( mapActivity.locationPoint);
		mMapView.setCarPosition( mapActivity.locationPoint,  true);
		mMapView.setDefaultZoomLevel();
	}

	/**
	 * Listeners are removed before stopping, and the client is cleared so that initLocation can
	 * build a new one.
	 */
	public void close(){
		if( mLocationClient != null ) {
			mLocationClient.removeAllListener();
			mLocationClient.stop();
			mLocationClient = null;
		}
	}

	/**
	 * Gives GPS and network scans the same interval, then stops and restarts the client.
	 */
	private void setDefLocationOptionTimes(long milliTimes ){
		if( mLocationClient != null ) {
			mLocationClient.getOption().setScanSpanGPS( milliTimes );
			mLocationClient.getOption().setScanSpanNetWork( milliTimes );
		}
		stop();
		start();
	}

	/**
	 * The isStarted checks make stop and start no-ops when the client is already in that state or
	 * has not been created.
	 */
	public void stop(){
		if( mLocationClient != null ) {
			if (mLocationClient.isStarted()) {
				mLocationClient.stop();
			}
		}
	}

	public void start(){
		if( mLocationClient != null ) {
			if (!mLocationClient.isStarted()) {
				mLocationClient.start();
			}
		}
	}

	private boolean isNetOpened(){
		return online && mapActivity.isOpenNet();
	}


	private void showToast(String msg) {
		if( mapPresenter != null ){
			mapPresenter.showToastDialog(msg);
		}else {
			mapActivity.showToast(msg);
		}
	}

	/**
	 * Request ID 2 reads the geocoder's result and passes it on; ID 3 handles an error code; other
	 * IDs are ignored.
	 */
	private class ReversePoint implements ReverseGeocoder.EventHandler {

		private Point point;

		private void setPoint(Point point) {
			this.point = point;
		}

		@Override
		public void onReverseGeoRequest(ReverseGeocoder geocoder, int requestID, int errorCode, Object attr) {
			switch (requestID) {
			case 2:
				ReverseGeocoderDetail result = mReverse.getResult();
				LogUtils.v(TAG, "UIE COME LOCATION " + "result.city==" + result.city);
				LogUtils.v(TAG, "UIE COME LOCATION " + "result.area==" + result.area);
				LogUtils.v(TAG, "UIE COME LOCATION " + "result.poiAddress==" + result.poiAddress);
				LogUtils.v(TAG, "UIE COME LOCATION " + "result.poiCity==" + result.poiCity);
				LogUtils.v(TAG, "UIE COME LOCATION " + "result.poiDirection==" + result.poiDirection);
				LogUtils.v(TAG, "UIE COME LOCATION " + "result.poiName==" + result.poiName);
				LogUtils.v(TAG, "UIE COME LOCATION " + "result.province==" + result.province);
				setGpsReverseDetail(result);

				break;
			case 3:
				String msg = null;
				// Error codes other than 0, 2, 3, 4 and 5 leave msg null, so nothing is retried or
				// shown.
				switch (errorCode) {
				case 0:
					msg = "无错误";
					break;
				case 2:
					msg = "无搜索结果";
					break;
				case 3:
					msg = "没有本地离线数据";
					break;
				case 4:
					msg = "网络错误";
					break;
				case 5:
					msg = "没有权限";
					break;
				}
				if (msg != null) {
					// 离线反查失败且网络可用时改用在线模式重试
					if (isNetOpened() && mReverse.getMode() == 1) {
						// This branch runs only while the mode is 1, so the retry in mode 0
						// happens once; a second failure, or a missing stored point, falls through
						// to the toast.
						mReverse.setMode(0);
						if (point != null) {
							mReverse.start(point);
							break;
						}
					}
					showToast("GPS城市获取失败，请检查网络");
				}
				break;
			}
		}

	}

}
