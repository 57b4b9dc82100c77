/*
 * Drives the map screen shown while browsing search results. It binds one of two layout variants:
 * "_pre" ids in mainView when a presenter is set, or plain ids split between titleLayout and
 * mainView when it is not. It steps through the activity's result list (mapActivity.mItems indexed
 * by mapActivity.markIndex), wrapping at both ends, and shows the selected result on the map and
 * in the detail views. Button clicks lead to navigation, nearby search, favorites or back.
 * initView must run before the methods that touch the bound views, and setMapPresenter clears the
 * bound flag so the next initView rebinds.
 */
package com.qualatra.uie.map.view.page;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellaza.mapdal.NaviCoreUtil;
import com.ellaza.poiquery.PoiFavoriteInfo;
import com.qualatra.uie.R;
import com.qualatra.uie.base.AppConfig;
import com.qualatra.uie.base.map.NIMapView;
import com.qualatra.uie.map.controller.ViewChangeController;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.map.ui.MapPresenter;
import com.qualatra.uie.tools.AppInfo.AppInfoUtil;
import com.qualatra.uie.tools.log.LogUtils;

/** 搜索后地图浏览界面 */
public class SearchMapView implements View.OnClickListener {
	
	/**
	 * Log tag used by refreshSearchMapView.
	 */
	private static final String TAG = SearchMapView.class.getSimpleName();
	
	private MapActivity mapActivity;
	private MapPresenter mapPresenter;
	
	/**
	 * Guards initView so views are looked up and listeners set once; setMapPresenter clears it
	 * because a presenter change switches which id set applies.
	 */
	private boolean isInited = false;
	
	
	private ImageView poiMapFavoriteIv;
	private TextView poiMapFavoriteTv;
	private View poiMapEndLayout;
	private View poiMapFavoriteLayout;
	private View poiMapSearchLayout;
	private ImageView searchMapMarkIv;
	private TextView searchMapAddressTv;
	private TextView searchMapDisTv;
	private TextView searchMapTelTv;
	private TextView searchMapTypenameTv;
	private LinearLayout searchMapNextLayout;
	private LinearLayout searchMapPreviousLayout;
	private LinearLayout returnSearchMapLayout;
	
	private RelativeLayout searchMapTitleLayout;
	private LinearLayout searchMapInfoLayout;
	
	private LinearLayout searchMapPoiinfoLayout;
	private LinearLayout searchMapPoiLayout;
	private View mainView;
	private View titleLayout;
	
	/**
	 * Without a title bar, titleLayout stays null, so the presenter-less branch of initView skips
	 * the title-bar lookups.
	 */
	public SearchMapView(MapActivity mapActivity,MapPresenter mapPresenter,View mainView) {
		this.mapActivity=mapActivity;
		this.mapPresenter=mapPresenter;
		this.mainView=mainView;
		setInited(false);
	}
	
	/**
	 * titleLayout 为标题栏布局，mainView 为内容布局
	 */
	public SearchMapView(MapActivity mapActivity,MapPresenter mapPresenter,View titleLayout,View mainView) {
		this.mapActivity=mapActivity;
		this.mapPresenter=mapPresenter;
		this.titleLayout=titleLayout;
		this.mainView=mainView;
		setInited(false);
	}
	
	public void setInited(boolean isInited) {
		this.isInited=isInited;
	}

	/**
	 * Clearing the flag makes the next initView bind again, this time with the id set that matches
	 * whether the new presenter is null.
	 */
	public void setMapPresenter(MapPresenter mapPresenter) {
		this.mapPresenter=mapPresenter;
		setInited(false);
	}

	public void initView() {
		
		// Returns without a content view or once already bound; the flag is set before binding, so
		// a second call never repeats the lookups.
		if(mainView== null || isInited == true)
			return;
		setInited(true);
		
		// With a presenter, every view, including the return button, comes from mainView under
		// "_pre" ids. Otherwise the title bar and return button come from titleLayout and the rest
		// from mainView under plain ids.
		if(mapPresenter!=null){
			searchMapInfoLayout=(LinearLayout)mainView.findViewById(R.id.search_map_info_rl_pre);
			returnSearchMapLayout=(LinearLayout) mainView.findViewById(R.id.return_search_map_ll_pre);
			searchMapTypenameTv=(TextView) (mainView.findViewById(R.id.search_map_poiname_pre));
			searchMapPreviousLayout=(LinearLayout) mainView.findViewById(R.id.search_map_previous_ll_pre);
			searchMapMarkIv=(ImageView) mainView.findViewById(R.id.search_map_mark_iv_pre);
			searchMapAddressTv=(TextView) mainView.findViewById(R.id.search_map_address_tv_pre);
			searchMapDisTv=(TextView) mainView.findViewById(R.id.search_map_dis_tv_pre);
			searchMapTelTv=(TextView) mainView.findViewById(R.id.search_map_tel_tv_pre);
			searchMapNextLayout=(LinearLayout) mainView.findViewById(R.id.search_map_next_ll_pre);
			poiMapEndLayout=(RelativeLayout) mainView.findViewById(R.id.poi_map_end_ll_pre);
			poiMapFavoriteIv=(ImageView) mainView.findViewById(R.id.poi_map_favorite_iv_pre);
			poiMapFavoriteTv=(TextView) (mainView.findViewById(R.id.poi_map_favorite_tv_pre));
			poiMapFavoriteLayout=(RelativeLayout) mainView.findViewById(R.id.poi_map_favorite_ll_pre);
			poiMapSearchLayout=(RelativeLayout) mainView.findViewById(R.id.poi_map_search_ll_pre);
			
		}else{
			if(titleLayout!=null){
				searchMapTitleLayout=(RelativeLayout) titleLayout.findViewById(R.id.search_map_title_ll);
				returnSearchMapLayout=(LinearLayout) titleLayout.findViewById(R.id.return_search_map_ll);
			}
			
			searchMapTypenameTv=(TextView) mainView.findViewById(R.id.search_map_typename_tv);
			searchMapPoiLayout=(LinearLayout) mainView.findViewById(R.id.search_map_poi_ll);
			searchMapPreviousLayout=(LinearLayout) mainView.findViewById(R.id.search_map_previous_ll);
			searchMapPoiinfoLayout=(LinearLayout) mainView.findViewById(R.id.search_map_poiinfo_ll);
			searchMapMarkIv=(ImageView) mainView.findViewById(R.id.search_map_mark_iv);
			searchMapAddressTv=(TextView) mainView.findViewById(R.id.search_map_address_tv);
			searchMapDisTv=(TextView) mainView.findViewById(R.id.search_map_dis_tv);
			searchMapTelTv=(TextView) mainView.findViewById(R.id.search_map_tel_tv);
			searchMapNextLayout=(LinearLayout) mainView.findViewById(R.id.search_map_next_ll);
			poiMapSearchLayout=(LinearLayout) mainView.findViewById(R.id.poi_map_search_ll);
			poiMapFavoriteIv=(ImageView) mainView.findViewById(R.id.poi_map_favorite_iv);
			poiMapFavoriteTv=(TextView) mainView.findViewById(R.id.poi_map_favorite_tv);
			poiMapFavoriteLayout=(LinearLayout) mainView.findViewById(R.id.poi_map_favorite_ll);
			poiMapEndLayout=(LinearLayout) mainView.findViewById(R.id.poi_map_end_ll);
		
		}
	
		// All six controls share this listener, and onClick tells them apart by view id.
		returnSearchMapLayout.setOnClickListener(this);
		searchMapPreviousLayout.setOnClickListener(this);
		searchMapNextLayout.setOnClickListener(this);
		poiMapSearchLayout.setOnClickListener(this);
		poiMapFavoriteLayout.setOnClickListener(this);
		poiMapEndLayout.setOnClickListener(this);
	
	}
	
	/**
	 * 设置行车限制
	 */
	public void setDriverRestriction(boolean isLimit){
		// Does nothing without a presenter. When limited, the five action controls are disabled
		// and dimmed to 30% alpha while the return button stays usable, and mainMapView is told
		// the new state.
		if(mapPresenter==null){
			return;
		}
		
		if(isLimit){
			searchMapPreviousLayout.setEnabled(false);
			searchMapPreviousLayout.setAlpha(0.3f);
			searchMapNextLayout.setEnabled(false);
			searchMapNextLayout.setAlpha(0.3f);
			poiMapSearchLayout.setEnabled(false);
			poiMapSearchLayout.setAlpha(0.3f);
			poiMapFavoriteLayout.setEnabled(false);
			poiMapFavoriteLayout.setAlpha(0.3f);
			poiMapEndLayout.setEnabled(false);
			poiMapEndLayout.setAlpha(0.3f);
			mapPresenter.mainMapView.setSearchMapViewWalkRegulation(true);
		}else{
			searchMapPreviousLayout.setEnabled(true);
			searchMapPreviousLayout.setAlpha(1);
			searchMapNextLayout.setEnabled(true);
			searchMapNextLayout.setAlpha(1);
			poiMapSearchLayout.setEnabled(true);
			poiMapSearchLayout.setAlpha(1);
			poiMapFavoriteLayout.setEnabled(true);
			poiMapFavoriteLayout.setAlpha(1);
			poiMapEndLayout.setEnabled(true);
			poiMapEndLayout.setAlpha(1);
			mapPresenter.mainMapView.setSearchMapViewWalkRegulation(false);
		}
	}
	
	/**
	 * 恢复布局
	 */
	public void resetLayoutToHU(boolean isClear) {
		// The return button is registered with true and the five action controls with false.
		// clearUpdateLayout on the next lines runs whether or not mainMapView is null, because the
		// if only covers the line right after it.
		if(mapPresenter!=null){
			mapPresenter.addUMAView(true, returnSearchMapLayout);
			mapPresenter.addUMAView(false, searchMapPreviousLayout);
			mapPresenter.addUMAView(false, searchMapNextLayout);
			mapPresenter.addUMAView(false, poiMapSearchLayout);
			mapPresenter.addUMAView(false, poiMapFavoriteLayout);
			mapPresenter.addUMAView(false, poiMapEndLayout);
			
		if(mapPresenter.mainMapView!=null)
			mapPresenter.mainMapView.resetLayoutToHU(false);
			mapPresenter.clearUpdateLayout(mainView,true,isClear);//恢复所有布局
		}
	}
	
	/**
	 * 设置限制
	 * @param enable 是否是可用的
	 */
	public void setRunLimit(boolean enable) {
		// Runs when the views are bound or a presenter exists, and passes enable with -1 to the
		// activity for each of the five action controls.
		if(isInited||mapPresenter!=null){
			mapActivity.setViewLimitStatus(searchMapPreviousLayout, enable, -1);
			mapActivity.setViewLimitStatus(searchMapNextLayout, enable, -1);
			mapActivity.setViewLimitStatus(poiMapSearchLayout, enable, -1);
			mapActivity.setViewLimitStatus(poiMapFavoriteLayout, enable, -1);
			mapActivity.setViewLimitStatus(poiMapEndLayout, enable, -1);
		}
	}
	/**
	 * 显示视图
	 */
	public void showView() {
		// The content view is changed only when it is GONE; the title bar is shown only in
		// presenter-less mode, where it was bound.
		if(mainView!=null && mainView.getVisibility()==View.GONE)
			mainView.setVisibility(View.VISIBLE);
		if(mapPresenter==null){
			if(searchMapTitleLayout!=null)
			searchMapTitleLayout.setVisibility(View.VISIBLE);
		}	
		//行车限制
		if(mapPresenter!=null){
			// The driver restriction is reapplied on every show so the buttons match the
			// presenter's current state before layouts are reset with clearing.
			setDriverRestriction(mapPresenter.isDriverRestriction());
		}
		
		resetLayoutToHU(true);
	}


	/**
	 * 隐藏视图
	 */
	public void hideView() {
		
		// Mirrors showView: the content view is hidden only when VISIBLE, and the title bar only
		// in presenter-less mode.
		if(mainView!=null && mainView.getVisibility()==View.VISIBLE)
			mainView.setVisibility(View.GONE);
		
		if(mapPresenter==null){
			if(searchMapTitleLayout!=null)
				searchMapTitleLayout.setVisibility(View.GONE);
		}
		
		
		
	}
		
	/**
	 * 搜索结果浏览回到之前布局
	 */
	public void resetView(boolean isResetRoute) {
		// Does nothing when isResetRoute is false; otherwise it syncs the favorite icon with the
		// favorite controller and hides the search bar through whichever owner is active.
		if(isResetRoute){
			setMapFavoriteIconSelected(mapActivity.favoriteController.getFavoriteStatus());
			if(mapPresenter!=null){
			mapPresenter.setSearchBarVisible(View.GONE);
			}else{
				mapActivity.setSearchBarVisible(View.GONE);
			}
		}
	}
	
	/**
	 * 设置收藏按钮的选中状态
	 * @param isSelected
	 */
	public void setMapFavoriteIconSelected(boolean isSelected) {
		// Skipped until initView has bound the icon. Selected shows the selected star with
		// message_favorite text, otherwise the normal star with favorite text.
		if(poiMapFavoriteIv!=null){
			if(isSelected){
				poiMapFavoriteIv.setBackgroundResource(R.drawable.icon_poi_star_sel);
				poiMapFavoriteTv.setText(R.string.message_favorite);
			}else {
				poiMapFavoriteIv.setBackgroundResource(R.drawable.icon_poi_star_nor);
				poiMapFavoriteTv.setText(R.string.favorite);
			}
		}
	}

	/** 获取有效的地图 */
	private NIMapView getInvalidMap() {
		// The presenter's map is used only once it reports isLoad; in every other case the
		// activity's map is returned.
		NIMapView mMapView = null;
		if (mapPresenter != null && mapPresenter.mMapView != null && mapPresenter.mMapView.isLoad) {
			mMapView = mapPresenter.mMapView;
		}else {
			mMapView = mapActivity.mMapView;
		}
		return mMapView;
	}
	
	public void refreshSearchMapView() {
		LogUtils.v(TAG, "UIE COME setMap_ll onClick mItems.size()=="
				+ mapActivity.mItems.size());
		LogUtils.v(TAG, "UIE COME setMap_ll onClick refreshSearchMapView markIndex "
				+ mapActivity.markIndex + " poi_refreshSearchMap_showed " + mapActivity.poi_refreshSearchMap_showed);
		// Leaves the views unchanged if any detail view is unbound, the list is null, or the index
		// is past the end; with 3 items and markIndex 3 it returns here.
		if (searchMapMarkIv == null || searchMapAddressTv == null
				|| searchMapDisTv == null || searchMapTypenameTv == null
				|| searchMapTelTv == null || mapActivity.mItems == null || mapActivity.mItems.size() <= mapActivity.markIndex)
			return;
		PoiFavoriteInfo poiFavoriteInfo = mapActivity.mItems.get(mapActivity.markIndex);
		if(poiFavoriteInfo==null || poiFavoriteInfo.fav == null)
			return;
		// Both the renderer's world center and the view's map center are moved to the result's
		// display position.
		getInvalidMap().getMapRenderer().setWorldCenter(poiFavoriteInfo.fav.displayPos);
		getInvalidMap().setMapCenter(poiFavoriteInfo.fav.displayPos);
		searchMapMarkIv
				.setBackgroundResource(AppConfig.poiRedImage[mapActivity.markIndex]);
		searchMapAddressTv.setText(poiFavoriteInfo.fav.address);
		// Straight distance from the result to the activity's locationPoint, formatted and shown
		// after the distance label.
		int distance = NaviCoreUtil.distance(poiFavoriteInfo.fav.displayPos,
				mapActivity.locationPoint);
		searchMapDisTv.setText(mapActivity.getResources().getString(
				R.string.distance)
				+ AppInfoUtil.getFormatDistance(distance));
		searchMapTypenameTv.setText(poiFavoriteInfo.fav.name);
		// The phone row is hidden when the result has no number, so an empty field leaves no blank
		// row.
		if (!AppInfoUtil.isEmpty(poiFavoriteInfo.fav.phoneNumber)) {
			searchMapTelTv.setVisibility(View.VISIBLE);
			searchMapTelTv.setText(poiFavoriteInfo.fav.phoneNumber);
		} else {
			searchMapTelTv.setVisibility(View.GONE);
		}
		// Records which index the detail views now show.
		mapActivity.poi_refreshSearchMap_showed = mapActivity.markIndex;
	}
	

	@Override
	public void onClick(View v) {
		// Plain and "_pre" ids of the same control share a case, except the return button: the
		// plain id goes back through the activity, and the "_pre" id goes through the presenter.
		switch (v.getId()) {
		case R.id.return_search_map_ll:// 返回
			mapActivity.viewChange(4);
			break;
		case R.id.search_map_previous_ll://左箭头
		case R.id.search_map_previous_ll_pre:
			goSearchMapPreviousButton();
			break;
		case R.id.search_map_next_ll://右箭头
		case R.id.search_map_next_ll_pre:
			goSearchMapNextButton();
			break;
		case R.id.poi_map_search_ll://激活搜索区域
		case R.id.poi_map_search_ll_pre:
			goAroundSearch();
			break;
		case R.id.poi_map_favorite_ll://收藏POI
		case R.id.poi_map_favorite_ll_pre:
			mapActivity.favoriteController.doFavorite();
			break;
		case R.id.poi_map_end_ll://去这里
		case R.id.poi_map_end_ll_pre:
			goNavi();
			break;
		case R.id.return_search_map_ll_pre:
			// Switches to view 4 through the presenter and, under driver restriction, clears the
			// walk-regulation flag that setDriverRestriction(true) set.
			mapPresenter.viewChange(4);
			if(mapPresenter.isDriverRestriction()==true){//行车
				mapPresenter.mainMapView.setSearchMapViewWalkRegulation(false);
			}
			
			break;
		default:
			break;
		}
	}
	
	/** 去这里 */
	private void goNavi() {
		// Both paths switch to view 36, record origin 2, set the current result as destination and
		// put its name in route text slot 1. The presenter path first hides the toolbar and calls
		// downCarLockView.
		if(mapPresenter != null){
			mapPresenter.mainMapView.setToolbarVisible(false);
			mapPresenter.downCarLockView();
			mapPresenter.viewChange(36);
			mapPresenter.viewChangeController.setGoRouteSchemeFrom(2);
			mapActivity.naviController.setEnd(mapActivity.mItems.get(mapActivity.markIndex).fav);
			mapPresenter.naviRouteView.setRouteText(1, mapActivity.mItems.get(mapActivity.markIndex).fav.name);
		}else{
		mapActivity.viewChange(36);
		mapActivity.viewChangeController.setGoRouteSchemeFrom(2);
		mapActivity.naviController.setEnd(mapActivity.mItems.get(mapActivity.markIndex).fav);
		mapActivity.naviRouteView.setRouteText(1, mapActivity.mItems.get(mapActivity.markIndex).fav.name);
		}
	}


	/** 激活搜索区域 */
	private void goAroundSearch() {
		// The controller comes from the presenter when one is set, else from the activity; only
		// the presenter path shows the toolbar and calls downCarLockView before origin 2 is
		// recorded and the nearby view opens.
		ViewChangeController viewChangeController;
		if(mapPresenter != null){
			mapPresenter.mainMapView.setToolbarVisible(true);
			mapPresenter.downCarLockView();
			viewChangeController = mapPresenter.viewChangeController;
		}else{
			viewChangeController = mapActivity.viewChangeController;
		}
		viewChangeController.addGoAroundFrom(2);
		
		mapActivity.aroundTypeController.showAroundView();
	}
	/** 搜索结果浏览，上一个 poiMark */
	private void goSearchMapPreviousButton() {
		// Wraps backwards: with 5 results, index 0 becomes 4. Each move refreshes the details,
		// redraws the mark on the active map and re-reads the favorite status for the new result.
		if (mapActivity.markIndex > 0) {
			mapActivity.markIndex--;
			refreshSearchMapView();
			mapActivity.mapController.drawPoiMark(mapActivity.markIndex, getInvalidMap());
			setMapFavoriteIconSelected(mapActivity.favoriteController.getFavoriteStatus());
		} else if (mapActivity.markIndex == 0) {
			mapActivity.markIndex = mapActivity.mItems.size() - 1;
			refreshSearchMapView();
			mapActivity.mapController.drawPoiMark(mapActivity.markIndex, getInvalidMap());
			setMapFavoriteIconSelected(mapActivity.favoriteController.getFavoriteStatus());
		}
	}

	/** 搜索结果浏览，下一个 poiMark */
	private void goSearchMapNextButton() {
		// Wraps forwards: with 5 results, index 4 becomes 0, and the same refresh, redraw and
		// favorite sync follow.
		if (mapActivity.markIndex < mapActivity.mItems.size() - 1) {
			mapActivity.markIndex++;
			refreshSearchMapView();
			mapActivity.mapController.drawPoiMark(mapActivity.markIndex, getInvalidMap());
			setMapFavoriteIconSelected(mapActivity.favoriteController.getFavoriteStatus());
		} else if (mapActivity.markIndex == mapActivity.mItems.size() - 1) {
			mapActivity.markIndex = 0;
			refreshSearchMapView();
			mapActivity.mapController.drawPoiMark(mapActivity.markIndex, getInvalidMap());
			setMapFavoriteIconSelected(mapActivity.favoriteController.getFavoriteStatus());
		}
	}


	/** 返回键变换 */
    public void onBackPressed(){
    	// Back reuses the return button's click, so onClick picks the activity or presenter path
    	// by the bound id; nothing happens before initView has bound it.
    	if (returnSearchMapLayout != null) {
			returnSearchMapLayout.performClick();
		}
    }
	
	
	
}
