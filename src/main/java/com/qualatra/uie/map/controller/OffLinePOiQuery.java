/*
 * Runs offline point-of-interest searches through the PoiQuery singleton and reports the outcome
 * to one listener. Callers run init, set keyword, mType and classIDs, then call doSearch. Results
 * arrive later through onPoiQuery: a page-loaded event copies the current page into mItems and
 * passes it on, and failure events are turned into a message. nextPage and prePage go through the
 * same callback path.
 */
package com.qualatra.uie.map.controller;

import android.graphics.Point;

import com.ellaza.mapdal.WorldManager;
import com.ellaza.poiquery.PoiEnv;
import com.ellaza.poiquery.PoiFavoriteInfo;
import com.ellaza.poiquery.PoiQuery;
import com.ellaza.poiquery.PoiQueryInitParams;
import com.qualatra.uie.R;
import com.qualatra.uie.base.AppConfig;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.tools.log.LogUtils;

import java.util.ArrayList;

public class OffLinePOiQuery implements PoiQuery.EventHandler {
	private static final String TAG = OffLinePOiQuery.class.getSimpleName();
	private MapActivity mapActivity;
	private int PAGESIZE = 10;
	private boolean isCancelSrch = false;
	private int mPageIndex = 0;
	private int mTotalPage = 0;
	/**
	 * doSearch reads this for types 1 and 3, so it must be set before the call.
	 */
	public String keyword = "";
	// 1: keyword, 2: nearby poi types, 3: nearby keyword
	public int mType = 1;
	
	private String onlineErrTxt = null;
	
	// 离线组件
	private PoiQuery mPoiQuery;
	private ArrayList<PoiFavoriteInfo> mItems = new ArrayList<PoiFavoriteInfo>();
	private OffLineSrchListener offLineSrchListener;
	
	public OffLinePOiQuery(MapActivity mapActivity){
		this.mapActivity = mapActivity;
	}

	/**
	 * Used only by type 2; an empty array is replaced before the query, while null is passed on
	 * unchanged.
	 */
	public int[] classIDs;

	public void setOffLineSrchListener(OffLineSrchListener listener) {
		this.offLineSrchListener = listener;
	}
	public void init(){
		try {
			// The singleton is initialised only once; later calls reuse it, but mode and callback
			// are set again on every call.
			if (!PoiQuery.getInstance().isInited()) {
				PoiQueryInitParams param = new PoiQueryInitParams();
				PoiQuery.getInstance().init(param);
			}
			mPoiQuery = PoiQuery.getInstance();
		} catch (Exception e) {

		}
		mPoiQuery.setMode(1);
		mPoiQuery.setCallback(this);	
	}

	public void doSearch(final Point centerPoint, final String cityName,
			final int cityId) {
		isCancelSrch = false;
		mPageIndex = 0;
		isCancelSrch = false;
		if (mPoiQuery != null) {
			// Missing arguments fall back to the configured city: a null point or name, or a
			// cityId of -1, takes the AppConfig value.
			Point point = centerPoint !=null ? centerPoint : AppConfig.cityPoint;
			String city = cityName != null ? cityName : AppConfig.cityname;
			int wmsId = cityId != -1 ? cityId : AppConfig.cityid;
			if(classIDs!=null&&classIDs.length==0){
				classIDs = new int[1];
				classIDs[0] = 5634;
			}
			mPoiQuery.setWmrId(wmsId);
			
			switch (mType) {
			case 1:
				mPoiQuery.queryByKeyword(keyword, point, null);
				break;
			case 2:
				mPoiQuery.queryNearbyPoiTypes(point, classIDs, null);
				break;
			case 3:
				mPoiQuery.queryNearbyKeyword(keyword, point, null);
				mPoiQuery.setQueryParams(7, 2000);
				mPoiQuery.setQueryParams(4, 2000);
				break;
			// Any other mType issues no query, so the listener is never called.
			default:
				break;
			}
			
		}
		
	}
	
	private void updateData() {
		try {
			// The listener receives this same reused list instance, and it is cleared on the next
			// page load.
			mItems.clear();
			if (mPoiQuery.getResultNumber() != 0) {
				int start = mPoiQuery.getCurrentPageFirstResultIndex();
				int end = mPoiQuery.getCurrentPageLastResultIndex();
				// Start and end are both inclusive; null results are skipped, so a page can yield
				// fewer items than its index range.
				for (int i = start; i <= end; ++i) {
					PoiFavoriteInfo poi = mPoiQuery.getResultAsPoiFavoriteInfo(i);
					if (poi != null) {
						mItems.add(poi);
					}
				}
			}
			// An empty page is reported as a failure with the default message, not as an empty
			// success.
			if (mItems.size()==0) {
				onSearchFail(null);
			} else {
				onSearchSuccess(mItems);
			}
		} catch (Exception e) {
			LogUtils.e(TAG, e);
			onSearchFail(null);
		}
	}
	
	private void onSearchSuccess(ArrayList<PoiFavoriteInfo> list) {
		if (offLineSrchListener != null)
			offLineSrchListener.onSuccess(list);
	}

	private void onSearchFail(String msg) {
		if (offLineSrchListener != null) {
			if (msg == null || "".equals(msg)) {
				offLineSrchListener.onFailed("搜索失败");
			} else {
				offLineSrchListener.onFailed(msg);
			}
		}
	}

	private void onSearchCancel() {
		if (offLineSrchListener != null) {
			offLineSrchListener.onCancel();
		}
	}

	public boolean isShowPagingBar() {
		// True when either neighbouring page exists, for example on page 0 when more results
		// follow.
		return isPrePage() || isNextPage();
	}

	public boolean isNextPage() {
		return mPoiQuery != null && mPoiQuery.hasNextPage();
	}

	public boolean isPrePage() {
		return mPoiQuery != null && mPoiQuery.getCurrentPageIndex() != 0;
	}

	public void nextPage() {
		if (mPoiQuery != null) {
			mPoiQuery.loadNextPage(null);
		}
	}

	public void prePage() {
		if (mPoiQuery != null) {
			mPoiQuery.loadPreviousPage(null);
		}
	}

	
	public void onDestory() {
		PoiEnv.getInstance().cleanup();
		WorldManager.getInstance().cleanup();
	}

	@Override
	public void onPoiQuery(int event, int status, Object arg2) {
		// Events 1 and 3 only log. For example, event 2 with status 2 reaches the listener as the
		// no-result string.
		switch (event) {
		case 1:
			LogUtils.d(TAG, "search onPoiQuery start");
			break;
		case 2:
		case 8:
			String errMsg = srchFail(status);
			LogUtils.d(TAG, "search onPoiQuery failed&pageFailed " + errMsg);
			onSearchFail(errMsg);
			break;
		case 3:
			LogUtils.d(TAG, "search onPoiQuery succ");
			break;
		case 4:
			LogUtils.d(TAG, "search onPoiQuery pageLoaded");
			updateData();
			break;
		}
		
	}

	public void setOnlineErrText(String text) {
		this.onlineErrTxt = text;
	}
	
	private String srchFail(int status) {
		// Status 3 gives the network text when the network is off, otherwise onlineErrTxt verbatim
		// if set; every other case returns the generic text.
		int stringID = R.string.search_fail;
		switch (status) {
		case 2:
			stringID = R.string.search_fail_no_result;
			break;
		case 3:
			if (!mapActivity.isOpenNet())
				stringID = R.string.search_fail_net;
			else if (onlineErrTxt != null)
				return onlineErrTxt;
			break;
		}

		return mapActivity.getString(stringID);
	}
	/**
	 * The interface is package-private, so listeners must live in this package.
	 */
	interface OffLineSrchListener {
		public void onFailed(String msg);

		public void onCancel();

		public void onSuccess(ArrayList<PoiFavoriteInfo> result);
	}
}
