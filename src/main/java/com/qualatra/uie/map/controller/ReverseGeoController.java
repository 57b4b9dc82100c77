/*
 * Turns a map point into address details through an asynchronous ReverseGeocoder, then hands the
 * result to whichever screen element `mapActivity.geocodeTpye` names. A request starts with
 * `doReverseGeocoder` (which shows a wait dialog) or `doReverseGeocoderNoDialog`, and both always
 * begin in local mode. The inner ReversePoint handler gets the callbacks. A result goes to
 * `receiveGeocoder`; an error goes to `receiveGeocoderFail`, after at most one online retry of the
 * saved point. Each UI target is taken from `mapPresenter` when it is set, otherwise from
 * `mapActivity`.
 */
package com.qualatra.uie.map.controller;

import android.graphics.Point;

import com.ellaza.mapdal.NaviCoreUtil;
import com.ellaza.mapdal.PoiFavorite;
import com.ellaza.poiquery.PoiQuery;
import com.ellaza.poiquery.PoiQueryInitParams;
import com.ellaza.poiquery.ReverseGeocoder;
import com.ellaza.poiquery.ReverseGeocoderDetail;
import com.qualatra.uie.R;
import com.qualatra.uie.base.map.NIMapView;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.map.ui.MapPresenter;
import com.qualatra.uie.map.view.page.NaviRouteView;
import com.qualatra.uie.map.view.page.PoiBottomView;
import com.qualatra.uie.tools.log.LogUtils;

public class ReverseGeoController {

	private static final String TAG = "ReverseGeoController";

	private MapActivity mapActivity;

	/**
	 * When set, the presenter's dialog, views, toasts and viewChange are used instead of the
	 * activity's; every helper below checks it first.
	 */
	private MapPresenter mapPresenter = null;

	public void setMapPresenter(final MapPresenter mapPresenter) {

		this.mapPresenter = mapPresenter;
	}

	/**
	 * Holds the last requested point so a failed local lookup can be re-run online with the same
	 * point.
	 */
	private ReversePoint reversePoint;
	private boolean online = true;
	private ReverseGeocoder mReverse;

	public ReverseGeoController(MapActivity mapActivity) {
		this.mapActivity = mapActivity;
		init();
	}

	private boolean isNetOpened() {
		return online && mapActivity.isOpenNet();
	}

	public void init() {
		// 初始化反地理编码
		LogUtils.d(TAG, "Before - Initialize the POIQuery Environment");
		try {
			PoiQueryInitParams param = new PoiQueryInitParams();
			// PoiQuery is a shared singleton, so the guard keeps a second controller from
			// initializing it again.
			if (!PoiQuery.getInstance().isInited()) {
				PoiQuery.getInstance().init(param);
			}
			reversePoint = new ReversePoint();
			mReverse = new ReverseGeocoder(reversePoint);
			// 0: 在线模式, 1: 本地模式
			mReverse.setMode(online ? 0 : 1);
		} catch (Exception e) {
			// A failure before mReverse is assigned leaves it null, and both request methods then
			// return without doing anything.
			LogUtils.e(TAG, e);
		}
		LogUtils.d(TAG, "After - Initialize the POIQuery Environment");
	}

	public void doReverseGeocoder(Point point) {
		if (mReverse == null) {
			return;
		}

		if (mapPresenter != null) {
			mapPresenter.progressSearchDialog(mapActivity.getResources()
					.getString(R.string.search_wait));
		} else {
			mapActivity.progressSearchDialog(mapActivity.getResources()
					.getString(R.string.search_wait));
		}

		// Every request starts in local mode (1), whatever `online` says; the handler may switch
		// to online mode after a local failure.
		mReverse.setMode(1);

		// The point is stored before start so the callback can re-issue it on retry.
		reversePoint.setPoint(point);
		mReverse.start(point);
	}
	
	public void doReverseGeocoderNoDialog(Point point){
		if(mReverse!=null){
			mReverse.setMode(1);

			reversePoint.setPoint(point);
			mReverse.start(point);
		}
	}

	/**
	 * Dismisses the dialog that progressSearchDialog opened, chosen by the same presenter check.
	 */
	private void closeDialog() {
		if (null != mapPresenter) {
			if (mapPresenter.dialogView != null
					&& mapPresenter.dialogView.isShowing()) {
				mapPresenter.dialogView.dismiss();
			}
		} else {
			if ((null != mapActivity.mDialog) && mapActivity.mDialog.isShowing()) {
				mapActivity.mDialog.dismiss();
			}
		}
	}

	private PoiBottomView getPoiBottomView() {
		return mapPresenter != null ? mapPresenter.poiBottomView
				: mapActivity.poiBottomView;
	}

	private NaviRouteView getNaviRouteView() {
		return mapPresenter != null ? mapPresenter.naviRouteView
				: mapActivity.naviRouteView;
	}

	private NIMapView getMapView() {
		return mapPresenter != null ? mapPresenter.mMapView
				: mapActivity.mMapView;
	}

	private void showToast(String toast) {
		if (mapPresenter != null) {
			mapPresenter.showToastDialog(toast);
		} else {
			mapActivity.showToast(toast);
		}
	}

	private class ReversePoint implements
			ReverseGeocoder.EventHandler {
		private Point point;

		private void setPoint(Point pt) {
			point = pt;
		}

		@Override
		public void onReverseGeoRequest(ReverseGeocoder reverse, int what,
				int error, Object userData) {
			String toast = null;
			// Code 2 reads the geocoder's result and forwards it; code 3 takes the error path;
			// other codes are ignored.
			switch (what) {
			case 2:
				closeDialog();
				ReverseGeocoderDetail result = mReverse.getResult();
				LogUtils.v(TAG, "UIE COME Reverse result.city=="
						+ result.city);
				LogUtils.v(TAG, "UIE COME Reverse result.area=="
						+ result.area);
				LogUtils.v(TAG, "UIE COME Reverse result.poiAddress=="
						+ result.poiAddress);
				LogUtils.v(TAG, "UIE COME Reverse result.poiCity=="
						+ result.poiCity);
				LogUtils.v(TAG, "UIE COME Reverse result.poiDirection=="
						+ result.poiDirection);
				LogUtils.v(TAG, "UIE COME Reverse result.poiName=="
						+ result.poiName);
				LogUtils.v(TAG, "UIE COME Reverse result.province=="
						+ result.province);
				receiveGeocoder(result);
				break;
			case 3:
				// Error 0 still produces a message and so enters the retry/fail path; an unlisted
				// error leaves toast null, which skips both retry and failure handling and only
				// closes the dialog.
				switch (error) {
				case 0:
					toast = "无错误";
					break;
				case 2:
					toast = "无搜索结果";
					break;
				case 5:
					toast = "没有权限";
					break;
				case 3:
					toast = "没有本地离线数据";
					break;
				case 4:
					toast = "网络错误";
					break;
				default:
					break;
				}

				if (toast != null) {
					// 此处判断是：如果当前网络是通的，则用在线方式尝试
					if (isNetOpened()
							&& mReverse.getMode() == 1) {
						mReverse.setMode(0);
						if (point != null) {
							mReverse.start(point);
							break;
						}
					}
					receiveGeocoderFail(error, toast);
				}
				closeDialog();
				break;
			default:
				break;
			}
		}
	}

	public void receiveGeocoderFail(int err, String toast) {
		// Uses the same keys as receiveGeocoder, so each caller that set geocodeTpye gets its own
		// failure handling.
		switch (mapActivity.geocodeTpye) {
		case "poi_popup_name":

			PoiBottomView bottomView = getPoiBottomView();
			if (bottomView != null) {
				if (getMapView() != null) {
					String poiDis = mapActivity
							.getPoiDistanceWithGPS(getMapView()
									.getLongClickPoint());
					bottomView.setPoiDistance(poiDis);
				}
				// On failure the popup shows the generic center-point label, and the long-click
				// city is cleared to null/-1.
				bottomView.setPoiName(
						mapActivity
								.getString(R.string.map_center_point), true);

				mapActivity.longClickCityName = null;
				mapActivity.longClickCityId = -1;
			}
			break;
		case "poi_popup_address":
			mapActivity.longClickCityName = null;
			mapActivity.longClickCityId = -1;
			break;
		case "gps_city_name":
			break;
		case "home":
		case "company":
		case "route":
			// Error 2 gets a dedicated pick-point message; every other error shows the text chosen
			// in the callback.
			showToast(2 == err ? mapActivity.getString(R.string.pick_point_nodata) : toast);
			break;
		default:
			break;
		}
	}

	private void viewChange(int state) {
		if (mapPresenter != null) {
			mapPresenter.viewChange(state);
		} else {
			mapActivity.viewChange(state);
		}
	}

	public void receiveGeocoder(ReverseGeocoderDetail result) {
		// The favorite takes naviPos as its navigation position and pos as its display position.
		PoiFavorite poiFavorite = new PoiFavorite();
		poiFavorite.name = result.poiName;
		poiFavorite.address = result.poiAddress;
		poiFavorite.pos = result.naviPos;
		poiFavorite.displayPos = result.pos;

		switch (mapActivity.geocodeTpye) {
		case "home":
			mapActivity.favoriteController.insertHome(poiFavorite);
			viewChange(22);
			break;
		case "company":
			mapActivity.favoriteController.insertCompany(poiFavorite);
			viewChange(22);
			break;
		case "route":
			mapActivity.naviController.resetRouteInfoByHome(poiFavorite,
					getNaviRouteView());
			viewChange(22);
			break;
		case "poi_popup_name":
			// The name popup needs a map view; the address popup does not.
			if (getMapView() != null){
				setPoiInfo(result, true);
			}
			break;
		case "poi_popup_address":
			setPoiInfo(result, false);
			break;
		default:
			break;
		}
	}

	private void setPoiInfo(ReverseGeocoderDetail result, boolean isReverseName) {
		if (result != null) {
			String nameStr = null;
			String addressStr = result.poiAddress;

			if (null != getPoiBottomView()) {
				if (isReverseName) {
					nameStr = getPOiName(result);
				}

				// An empty or blank address is replaced by city plus road name.
				if (addressStr == null || addressStr.trim().length() == 0) {
					addressStr = result.poiCity + result.roadName;
				}
				getPoiBottomView().setPoiInfo(nameStr, addressStr);
			}

			// The city is recorded even when there is no bottom view.
			mapActivity.longClickCityName = result.city;
			mapActivity.longClickCityId = mapActivity.cityController
					.getCityIdByCityName(result.city);
		}
	}

	// 近点名称结合距离
	private String getPOiName(ReverseGeocoderDetail result) {
		// Below 10 the distance is shown only as the poi_near text, with no direction. For
		// example, distance 5 gives poiName followed by poi_near. Distance 250 gives poiName,
		// poiDirection, then distance2String's text with 米/公里 rewritten as m/km.
		if (result == null) {
			return null;
		}

		String poiDirection = "";
		String poiDis = mapActivity.getResources().getString(R.string.poi_near);

		if (result.distance >= 10) {
			poiDis = NaviCoreUtil.distance2String(result.distance,
					1, false).distanceString.replace("米", "m").replace("公里", "km");
			poiDirection = (result.poiDirection == null) ? "" : result.poiDirection;
		}
		return result.poiName + poiDirection + poiDis;
	}
}
