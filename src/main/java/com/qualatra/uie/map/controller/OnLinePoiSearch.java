/*
 * Runs paged online POI searches by keyword or nearby and reports each page through
 * OnLineSrchListener. Call init before any other method: it creates the engine and registers this
 * object as its listener. After doSearch, the engine's events arrive in onPoiSearch, and a loaded
 * page is turned into PoiFavoriteInfo objects by data2PoiObj and handed to onSuccess. nextPage and
 * prePage move mPageIndex over items the engine already holds, and ask the engine for more only
 * when the next page is not held yet. mPageIndex, mTotalPage, mItems and isLoadingNextPage are
 * shared by these paging calls and the engine callbacks.
 */
package com.qualatra.uie.map.controller;

import android.graphics.Point;

import com.ellaza.mapdal.PoiFavorite;
import com.ellaza.mapdal.WorldManager;
import com.ellaza.poiquery.PoiEnv;
import com.ellaza.poiquery.PoiEnvInitParams;
import com.ellaza.poiquery.PoiFavoriteInfo;
import com.ellaza.poiquery.PoiItem;
import com.ellaza.poiquery.PoiSearch;
import com.qualatra.uie.R;
import com.qualatra.uie.base.AppConfig;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.tools.log.LogUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

/**
 * 在线poi搜索
 *
 */

@SuppressWarnings("static-access")
public class OnLinePoiSearch implements PoiSearch.Listener{
	
	/**
	 * 在线POI搜索接口
	 *
	 */
	interface OnLineSrchListener{
		void onSuccess(ArrayList<PoiFavoriteInfo> result);
		void onFailed(String info);
		void onServiceFailed(String info);
		void onCancel();
	}

	private static final String TAG = OnLinePoiSearch.class.getSimpleName();
	private boolean isCancelSrch =false; //是否取消查询
	
	private PoiSearch mPoiSearch; // 在线poi查询实例
	/**
	 * Zero-based index of the page currently shown.
	 */
	private int mPageIndex = 0; // 搜索分页
	/**
	 * Set by updateData from the engine's total item count and read by the paging checks.
	 */
	private int mTotalPage = 0; // 搜索分页
	public String keyword = "";// 查询关键字
	public int mType = 1;// 搜索类型，2代表附近搜索
	/**
	 * The same list is cleared and refilled for every page and passed by reference to onSuccess,
	 * so a listener that keeps it sees it change on the next page.
	 */
	private ArrayList<PoiFavoriteInfo> mItems = new ArrayList<PoiFavoriteInfo>(); // 结果集合
	/**
	 * True while the engine is fetching a page that nextPage requested, so that a failure can undo
	 * the page step.
	 */
	private boolean isLoadingNextPage = false;


	private MapActivity mapActivity;
	private OnLineSrchListener onLineSrchListener;
	
	
	public OnLinePoiSearch(MapActivity mapActivity){
		this.mapActivity = mapActivity;
	}
	

	public void setLoadingNextPage(boolean isLoadingNextPage) {
		this.isLoadingNextPage = isLoadingNextPage;
	}

	public boolean isLoadingNextPage() {
		return isLoadingNextPage;
	}


	public void setOnLineSrchListener(OnLineSrchListener onLineSrchListener) {
		this.onLineSrchListener = onLineSrchListener;
	}


	/**
	 * The page size of 10 set here drives all the index arithmetic below, since that arithmetic
	 * reads it back through getPageSize.
	 */
	public void init(){

		WorldManager.getInstance().init();
		PoiEnvInitParams poiEnvParams = new PoiEnvInitParams();
		PoiEnv.getInstance().init(poiEnvParams);
		mPoiSearch = new PoiSearch();
		mPoiSearch.setPageSize(10);
		mPoiSearch.setListener(this);
		
	}
	
	
	/**
	 * Does nothing until init has created the engine. A null centre or city falls back to the
	 * values in AppConfig.
	 */
	public void doSearch(Point centerPoint, String cityName) {
		isCancelSrch = false;//标志着已经有一次搜索过程，所以要恢复取消标志
		if (mPoiSearch != null) {
			// Type 2 forces a nearby search; any other type clears the force.
			if (mType == 2) {
				mPoiSearch.forceNearBy(true);
			} else {
				mPoiSearch.forceNearBy(false);
			}
			mPoiSearch.setChildrenLevel(2);
			if (centerPoint==null) {
				centerPoint = AppConfig.cityPoint;
			}
			if (cityName==null) {
				cityName = AppConfig.cityname;
			}
			mPoiSearch.setCity(cityName);

			mPoiSearch.setCenter(centerPoint);
			mPoiSearch.searchWithKeyword(keyword);
			// Paging starts again at the first page for the new query.
			mPageIndex = 0;
		}
	}
	
	
	
	@Override
	public void onPoiSearch(int event) {
		try {
			switch (event) {
			case 5:// 搜索开始
				LogUtils.d(TAG, "search onPoiSearch start");
				break;
			case 1:
				if (mPoiSearch != null) {
					onQueryFaile(mPoiSearch.getError());
					
					LogUtils.d(TAG, "search onPoiSearch failed");
					LogUtils.d(TAG, "search onPoiSearch error id is "+ mPoiSearch.getError());
					LogUtils.d(TAG, "search onPoiSearch error message is "
							+ mPoiSearch.getErrorInfo());
				}else{
					nextPageSrchFail(null);	
				}
				break;
			case 0:
				LogUtils.d(TAG, "search onPoiSearch queryFinished");
				break;
			case 2:
				updateData();
				LogUtils.d(TAG, "search onPoiSearch pageLoaded");
				break;
			case 4: //搜索取消
				LogUtils.d(TAG, "search onPoiSearch cancel event revieved");
				if (onLineSrchListener!=null) {
					onLineSrchListener.onCancel();
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			LogUtils.e(TAG,e);
			nextPageSrchFail(null);	
		}
	}
	
	/**
	 * Maps the engine's error codes to message resources: 10 means no network, 11 means timeout
	 * and 9 means no result. Any other code gets the generic failure text.
	 */
	private void onQueryFaile(int errCode) {
		int id = R.string.search_fail;
		switch (errCode) {
		case 10:// 无网络
			id = R.string.search_fail_net;
			break;
		case 11:// 超时
			id = R.string.search_fail_timeout;
			break;
		case 9:
			id = R.string.search_fail_no_result;
			break;
		default:
			break;
		}
		nextPageSrchFail(mapActivity.getString(id));
	}

	/**
	 * Undoes the increment made by nextPage when a page fetch fails. For example, on index 1,
	 * nextPage sets index 2 and starts a load; if that load fails, the index goes back to 1.
	 */
	private void nextPageSrchFail(String info){
		if (isLoadingNextPage()) {
			mPageIndex--;
			setLoadingNextPage(false);
		}
		onSearchFail(info);
	}

	/**
	 * For example, with a page size of 10, a total of 25 and index 2: 25 <= 30, so this is the
	 * last page, maxIndex is 25 and items 20 to 24 are read.
	 */
	private void updateData(){
		mItems.clear();
		boolean isLastPage = false;
		if(mPoiSearch.getPoiItemSum() <= ((mPageIndex + 1) * mPoiSearch.getPageSize())){
			isLastPage = true;
		}
		
		int maxIndex = isLastPage ? mPoiSearch.getPoiItemSum() : ((mPageIndex + 1) * mPoiSearch.getPageSize());
		LogUtils.d(TAG, "refereshResult  isLastPage "+isLastPage+" maxIndex "+maxIndex + " CurrentPoiNum "+mPoiSearch.getCurrentPoiNum()+" sum "+mPoiSearch.getPoiItemSum());
		
		// If the engine holds exactly the items of the pages before this one (for example 20 at
		// index 2) and that is not the full total, the requested page never arrived.
		if(mPoiSearch.getCurrentPoiNum() == mPageIndex * mPoiSearch.getPageSize() && mPoiSearch.getCurrentPoiNum() != mPoiSearch.getPoiItemSum()){
			nextPageSrchFail("网络不畅，请稍后重试。");
		}else{
			for (int i = mPageIndex * mPoiSearch.getPageSize(); i < maxIndex; i++) {
				PoiItem poiItem = mPoiSearch.getPoiItemByIndex(i);
				if (poiItem == null) {
					LogUtils.d(TAG, "found the bad guy!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				}else{
					LogUtils.d(TAG, "refereshResult  poiItem "+poiItem.name+":"+poiItem.distance);
					mItems.add(data2PoiObj(poiItem));
				}
			}
			
			if(mItems.size()==0){
				nextPageSrchFail(null);
			}else{
				// Ceiling division: a total of 25 gives (25+9)/10 = 3 pages.
				mTotalPage = (mPoiSearch.getPoiItemSum() + mPoiSearch.getPageSize() - 1) / mPoiSearch.getPageSize();
				LogUtils.d(TAG, "refereshResult  mTotalPage "+mTotalPage);
				setLoadingNextPage(false);
				onSearchSuccess(mItems);
			}
		}
	}
	
	private void onSearchSuccess(ArrayList<PoiFavoriteInfo> results) {
		if (onLineSrchListener!=null) {
			onLineSrchListener.onSuccess(results);
		}
	}
	
	private void onSearchServiceError(String info){
		if (onLineSrchListener!=null) {
			onLineSrchListener.onServiceFailed(info);
		}
	}

	/**
	 * A null or empty message is replaced by the no-result text.
	 */
	private void onSearchFail(String info) {
		if (onLineSrchListener!=null) {
			if (info!=null && !"".equals(info)) {
				onLineSrchListener.onFailed(info);
			}else{
				onLineSrchListener.onFailed(mapActivity.getString(R.string.search_fail_no_result));
			}
		}
	}

	/**
	 * 取消查询
	 */
	public void cancelSearch(){
		if (mPoiSearch != null) {
			mPoiSearch.cancelSearch();
		}
	}


	private void onSearchCancel() {
		if (onLineSrchListener!=null) {
			onLineSrchListener.onCancel();
		}
	}
	

	/**
	 * 是否显示页码
	 * */
	public boolean isShowPagingBar(){
		// The bar is shown when there is more than one page, or when the current page is not the
		// first.
		return mPoiSearch != null && (mTotalPage > 1 || isPrePage());
	}


	/**
	 * 是否有下一页
	 * */
	public boolean isNextPage(){
		return mPageIndex < (mTotalPage - 1);
	}


	/**
	 * 是否有上一页
	 * */
	public boolean isPrePage(){
		return mPageIndex > 0;
	}


	/**
	 * 浏览下一页
	 * */
	public void nextPage(){
		// Relies on init having been called, because serviceError reads the engine.
		if (serviceError()) {
			return;
		}

		if (mPageIndex < (mTotalPage - 1)) {
			mPageIndex++;
			// Floor division counts the pages the engine fully holds. With 20 items held, indexes
			// 0 and 1 are served locally and index 2 needs a load.
			if (mPageIndex < mPoiSearch.getCurrentPoiNum()
					/ mPoiSearch.getPageSize()) { // 在所有的poi里面
				mItems.clear();
				
				for (int i = mPageIndex * mPoiSearch.getPageSize(); i < (mPageIndex + 1)
						* mPoiSearch.getPageSize(); i++) {
					LogUtils.d(TAG, "the index is " + i);
					PoiItem poiItem = mPoiSearch.getPoiItemByIndex(i); 
					if (poiItem == null) {
						LogUtils.d(TAG, "found the bad guy!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
					}else{
						mItems.add(data2PoiObj(poiItem));
					}
				}
				
				LogUtils.d(TAG, "refereshResult " + (mPageIndex + 1) + "/" + mTotalPage);
				if(mItems.size()==0){
					onSearchFail(null);	
				}else{
					onSearchSuccess(mItems);
				}
				
			} else {
				// The fetched page comes back as event 2 and is handled by updateData with the
				// index already advanced. The loading flag lets a failure roll that index back.
				if (mPoiSearch.hasNextPage()) {
					setLoadingNextPage(true);
					mPoiSearch.loadNextPage();// 加载下一页的poi数据
				}else{
					// 没有额外的数据
					loadLastPageExistData();
				}
			}
		} else {
			// Already on the last page, so the listener gets the no-result text.
			onSearchFail(null);
		}

	}
	/**
	 * A zero total is treated as a service problem and goes to onServiceFailed instead of
	 * onFailed.
	 */
	private boolean serviceError(){
		boolean error=false;
		if (mPoiSearch.getPoiItemSum()==0) {
			error = true;
			onSearchServiceError("网络不畅，请稍后重试。");
		}
		return error;
	}
	private void loadLastPageExistData(){
		if (serviceError()) {
			return;
		}
		// When the engine holds fewer items than its total, no callback is made.
		if(mPoiSearch.getPoiItemSum() == mPoiSearch.getCurrentPoiNum()){
			mItems.clear();
			for (int i = mPageIndex * mPoiSearch.getPageSize(); i < mPoiSearch.getPoiItemSum(); i++) {
				LogUtils.d(TAG, "the index is " + i);
				PoiItem poiItem = mPoiSearch.getPoiItemByIndex(i); 
				if (poiItem == null) {
					LogUtils.d(TAG, "found the bad guy!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				}else{
					mItems.add(data2PoiObj(poiItem));
				}
			}
			LogUtils.d(TAG, "refereshResult " + (mPageIndex + 1) + "/" + mTotalPage);
			if(mItems.size()==0){
				onSearchFail(null);	
			}else{
				onSearchSuccess(mItems);
			}
		}
	}
	/**
	 * 浏览上一页
	 * */
	public void prePage() {
		// Reads the previous page from items the engine already holds, without a network request.
		if (serviceError()) {
			return;
		}
		if (mPageIndex > 0) {
			mItems.clear();
			mPageIndex--; //只需要翻一页而已。
			for (int i = mPageIndex * mPoiSearch.getPageSize(); i < (mPageIndex + 1)
                    * mPoiSearch.getPageSize(); i++) {
				LogUtils.d(TAG, "the index is " + i);
				PoiItem poiItem = mPoiSearch.getPoiItemByIndex(i); 
                if (poiItem == null) {
					LogUtils.d(TAG, "found the bad guy!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				}else{
					mItems.add(data2PoiObj(poiItem));
				}
			}

			LogUtils.d(TAG, "refereshResult " + (mPageIndex + 1) + "/" + mTotalPage);
			if(mItems.size()==0){
				onSearchFail(null);	
			}else{
				onSearchSuccess(mItems);
			}
		} else {
			onSearchFail(null);
		}
	}
	

	
	/**
	 * Builds a PoiFavoriteInfo through its 21-argument declared constructor, forced accessible by
	 * reflection, with zero or empty arguments. It then fills a PoiFavorite with the name, type
	 * name, phone, address, display position and entry point, and sets private fields by name.
	 * Returns null for null input or for any reflection failure.
	 */
	public PoiFavoriteInfo data2PoiObj(PoiItem poiobj) {
		if (poiobj == null) {
			return null;
		}
		try {
			Class<PoiFavoriteInfo> clazz = PoiFavoriteInfo.class;

			Constructor<PoiFavoriteInfo> constructor = clazz.getDeclaredConstructor(int.class, int.class,
					int.class, int.class, int.class, long.class, int.class,
					String.class, String.class, String.class, String.class,
					String.class, int.class, boolean.class, float.class,
					float.class, int.class, String.class, String.class,
					String.class, String.class);
			constructor.setAccessible(true);
			PoiFavoriteInfo value = constructor.newInstance(0, 0, 0, 0, 0, 0l, 0, "", "", "", "", "", 0, false, 0.0F, 0.0F, 0, "", "", "", "");
			PoiFavorite poiFavorite = new PoiFavorite();
			poiFavorite.name = poiobj.name;
			poiFavorite.typeName = poiobj.typeName;
			poiFavorite.phoneNumber = poiobj.phoneNum;
			poiFavorite.address = poiobj.address;
			poiFavorite.displayPos = new Point();
			poiFavorite.pos = new Point();
			// A null position raises an exception here, and the exception is caught.
			try {
				poiFavorite.displayPos.x = poiobj.position.x;
				poiFavorite.displayPos.y = poiobj.position.y;
			} catch (Exception e) {
				// 异常时给个默认值待反算
				poiFavorite.displayPos.x = 0;
				poiFavorite.displayPos.y = 0;
			}
			try {
				poiFavorite.pos.x = poiobj.entryPoint.x;
				poiFavorite.pos.y = poiobj.entryPoint.y;
			} catch (Exception e) {
				poiFavorite.pos.x = 0;
				poiFavorite.pos.y = 0;
			}
			poiFavorite.type = 0;

			// These field names must match PoiFavoriteInfo's declared fields. A mismatch throws
			// NoSuchFieldException, and the method then returns null.
			Field field = clazz.getDeclaredField("fav");
			field.setAccessible(true);
			field.set(value, poiFavorite);

			field = clazz.getDeclaredField("nid");
			field.setAccessible(true);
			field.set(value, "");

			field = clazz.getDeclaredField("detail");
			field.setAccessible(true);
			field.set(value, "");

			field = clazz.getDeclaredField("distance");
			field.setAccessible(true);
			field.set(value, poiobj.distance);

			field = clazz.getDeclaredField("more");
			field.setAccessible(true);
			field.set(value, "");

			field = clazz.getDeclaredField("rateCount");
			field.setAccessible(true);
			field.set(value, 0);

			field = clazz.getDeclaredField("orientation");
			field.setAccessible(true);
			field.set(value, "");
			return value;
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		return null;
	}

}
