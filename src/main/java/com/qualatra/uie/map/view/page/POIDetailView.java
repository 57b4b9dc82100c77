/*
 * Shows the details of one search result (the entry at mapActivity.markIndex in
 * mapActivity.mItems) and turns the clicks on its buttons into map, route and favorite actions.
 * The view runs in one of two modes chosen by whether a MapPresenter is set: with one it binds the
 * "_pre" view ids and sends most navigation through the presenter, and without one it binds the
 * plain ids and uses MapActivity. initView must run before showView, since the click wiring and
 * the text updates rely on the fields it fills. The point data, navigation controller and favorite
 * controller all live on MapActivity.
 */
package com.qualatra.uie.map.view.page;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellaza.mapdal.NaviCoreUtil;
import com.ellaza.mapdal.PoiFavorite;
import com.qualatra.uie.R;
import com.qualatra.uie.base.map.NIMapView;
import com.qualatra.uie.map.controller.NaviController;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.map.ui.MapPresenter;
import com.qualatra.uie.tools.AppInfo.AppInfoUtil;

public class POIDetailView implements View.OnClickListener {

	private static final String TAG = SearchMapView.class.getSimpleName();
	private MapPresenter mapPresenter;
	private LinearLayout mainView;
	private LinearLayout searchPoiDetailLayout;
	private View returnPoiDetailLayout;
	public TextView poiTitleTv;
	public TextView poiDetailNameTv;
	public TextView poiDetailAddressTv;
	public TextView poiDetailDistanceTv;
	private LinearLayout poiDetailPassLayout;
    private View poiDetailFavoriteLayout;
    private LinearLayout poiDetailStartLayout;
    private ImageView poiDetailMapIb;
    private LinearLayout poiDetailEndLayout;
    private RelativeLayout poiDetailSearchLayout;
    private RelativeLayout poiDetailHomeLayout;
    private View poiDetailCompanyLayout;
    private NaviRouteView naviRouteView;
    private NaviController naviController;
    public ImageView poiDetailFavoriteIv;
    public TextView poiDetailFavoriteTv;
    /**
     * Guards initView so that the views are looked up and the listeners attached only once per
     * mode; it is cleared again by the constructor and by setMapPresenter.
     */
    private boolean isInited = false;
	private MapActivity mapActivity;

	public POIDetailView(MapActivity mapActivity, MapPresenter mapPresenter, LinearLayout mainView){
		this.mapActivity = mapActivity;
		this.mapPresenter = mapPresenter;
		this.mainView = mainView;
		setInited(false);
	}

	public void setInited(boolean isInited) {
		this.isInited = isInited;
	}

	/**
	 * Swapping the presenter changes which id set applies, so the flag is cleared to make the next
	 * initView rebind the views.
	 */
	public void setMapPresenter(MapPresenter mapPresenter){
		this.mapPresenter = mapPresenter;
		setInited(false);
	}

	/**
	 * Does nothing when mainView is null, and in that case the flag stays false. The presenter
	 * branch reads naviRouteView from the presenter and the other branch from the activity, while
	 * naviController always comes from the activity.
	 */
	public void initView(){
		if(mainView != null){

			if(!isInited){

				setInited(true);

				if(mapPresenter != null){
					searchPoiDetailLayout = (LinearLayout) mainView.findViewById(R.id.search_poi_detail_ll_pre);
					returnPoiDetailLayout = (RelativeLayout) mainView.findViewById(R.id.return_poi_detail_ib_pre);
					poiTitleTv = (TextView) mainView.findViewById(R.id.poi_title_tv_pre);
					poiDetailMapIb = (ImageView) mainView.findViewById(R.id.poi_detail_map_ib_pre);
					poiDetailFavoriteIv = (ImageView) mainView.findViewById(R.id.poi_detail_favorite_iv_pre);
					poiDetailFavoriteTv = (TextView) mainView.findViewById(R.id.poi_detail_favorite_tv_pre);
					poiDetailNameTv = (TextView) mainView.findViewById(R.id.poi_detail_name_tv_pre);
					poiDetailAddressTv = (TextView) mainView.findViewById(R.id.poi_detail_address_tv_pre);
					poiDetailDistanceTv = (TextView) mainView.findViewById(R.id.poi_detail_distance_tv_pre);

					poiDetailStartLayout = (LinearLayout) mainView.findViewById(R.id.poi_detail_start_ll_pre);
					poiDetailPassLayout = (LinearLayout) mainView.findViewById(R.id.poi_detail_pass_ll_pre);
					poiDetailEndLayout = (LinearLayout) mainView.findViewById(R.id.poi_detail_end_ll_pre);

					poiDetailSearchLayout = (RelativeLayout) mainView.findViewById(R.id.poi_detail_search_ll_pre);

					poiDetailHomeLayout = (RelativeLayout) mainView.findViewById(R.id.poi_detail_home_ll_pre);
					poiDetailCompanyLayout = (LinearLayout) mainView.findViewById(R.id.poi_detail_company_ll_pre);
					poiDetailFavoriteLayout = (LinearLayout) mainView.findViewById(R.id.poi_detail_favorite_ll_pre);

					naviRouteView = mapPresenter.naviRouteView;
				}else{
					searchPoiDetailLayout = (LinearLayout) mainView.findViewById(R.id.search_poi_detail_ll);
					returnPoiDetailLayout = (LinearLayout) mainView.findViewById(R.id.return_poi_detail_ll);
					poiTitleTv = (TextView) mainView.findViewById(R.id.poi_title_tv);
					poiDetailMapIb = (ImageView) mainView.findViewById(R.id.poi_detail_map_ib);
					poiDetailFavoriteIv = (ImageView) mainView.findViewById(R.id.poi_detail_favorite_iv);
					poiDetailFavoriteTv = (TextView) mainView.findViewById(R.id.poi_detail_favorite_tv);
					poiDetailNameTv = (TextView) mainView.findViewById(R.id.poi_detail_name_tv);
					poiDetailAddressTv = (TextView) mainView.findViewById(R.id.poi_detail_address_tv);
					poiDetailDistanceTv = (TextView) mainView.findViewById(R.id.poi_detail_distance_tv);

					poiDetailStartLayout = (LinearLayout) mainView.findViewById(R.id.poi_detail_start_ll);
					poiDetailPassLayout = (LinearLayout) mainView.findViewById(R.id.poi_detail_pass_ll);
					poiDetailEndLayout = (LinearLayout) mainView.findViewById(R.id.poi_detail_end_ll);

					poiDetailHomeLayout = (RelativeLayout) mainView.findViewById(R.id.poi_detail_home_ll);
					poiDetailCompanyLayout = (RelativeLayout) mainView.findViewById(R.id.poi_detail_company_ll);
					poiDetailFavoriteLayout = (RelativeLayout) mainView.findViewById(R.id.poi_detail_favorite_ll);
					poiDetailSearchLayout = (RelativeLayout) mainView.findViewById(R.id.poi_detail_search_ll);

					naviRouteView = mapActivity.naviRouteView;
				}

				naviController = mapActivity.naviController;

				returnPoiDetailLayout.setOnClickListener(this);
				poiDetailMapIb.setOnClickListener(this);
				poiDetailStartLayout.setOnClickListener(this);
				poiDetailPassLayout.setOnClickListener(this);
				poiDetailEndLayout.setOnClickListener(this);
				poiDetailHomeLayout.setOnClickListener(this);
				poiDetailCompanyLayout.setOnClickListener(this);
				poiDetailFavoriteLayout.setOnClickListener(this);
				poiDetailSearchLayout.setOnClickListener(this);
	    	}
		}
	}

	/**
	 * Registers every clickable control with the presenter, passing true only for the return
	 * control, then calls clearUpdateLayout on the whole page. Nothing happens in activity mode.
	 */
	public void resetLayoutToHU(){
		if(mapPresenter != null){
			//添加UMA控件
			mapPresenter.addUMAView(true, returnPoiDetailLayout);
			mapPresenter.addUMAView(false, poiDetailMapIb);
			mapPresenter.addUMAView(false, poiDetailStartLayout);
			mapPresenter.addUMAView(false, poiDetailPassLayout);
			mapPresenter.addUMAView(false, poiDetailEndLayout);
			mapPresenter.addUMAView(false, poiDetailHomeLayout);
			mapPresenter.addUMAView(false, poiDetailCompanyLayout);
			mapPresenter.addUMAView(false, poiDetailFavoriteLayout);
			mapPresenter.addUMAView(false, poiDetailSearchLayout);
			mapPresenter.clearUpdateLayout(mainView);
		}
	}

	/**
	 * resetLayoutToHU and refreshPoiDetail run on every show, even when the view was already
	 * visible.
	 */
	public void showView(){
		if(mainView != null && mainView.getVisibility() == View.GONE){
			mainView.setVisibility(View.VISIBLE);
		}
		resetLayoutToHU();
		refreshPoiDetail();
	}

	public void hideView(){
		if(mainView != null && mainView.getVisibility() == View.VISIBLE){
			mainView.setVisibility(View.GONE);
		}
	}

    /**
     * Only a route reset syncs the star with the current favorite status; with false the icon is
     * left as it is.
     */
    public void resetView(boolean isResetRoute){
        if(isResetRoute){
        	if(mapActivity.favoriteController != null){
        		setFavoriteIconSelected(mapActivity.favoriteController.getFavoriteStatus());
        	}
        }
    }

    /**
     * Only the image is null-checked, because initView sets the image and its label together.
     */
    public void setFavoriteIconSelected(boolean isSelected){
    	if(poiDetailFavoriteIv != null){
    		if (isSelected) {
    			poiDetailFavoriteIv.setBackgroundResource(R.drawable.icon_poi_star_sel);
    			poiDetailFavoriteTv.setText(R.string.message_favorite);
    		}else{
    			poiDetailFavoriteIv.setBackgroundResource(R.drawable.icon_poi_star_nor);
    			poiDetailFavoriteTv.setText(R.string.favorite);
    		}
    	}
    }

    /**
     * In presenter mode the string id is resolved here and the text goes to the presenter's
     * dialog; otherwise the activity shows the toast from the id.
     */
    private void showToast(int id){
    	if(mapPresenter != null){
    		mapPresenter.showToastDialog(mapActivity.getResources().getString(id));
    	}else{
    		mapActivity.showToast(id);
    	}
    }

    /**
     * Needs markIndex to fall within the list. For example, with 3 items index 2 is shown and
     * index 3 leaves the old text in place. The distance is measured from the POI's display
     * position to mapActivity.locationPoint and shown as the distance label followed by the
     * formatted value.
     */
    public void refreshPoiDetail(){
    	if(mapActivity.mItems != null && mapActivity.mItems.size() > mapActivity.markIndex && mapActivity.mItems.get(mapActivity.markIndex) != null){
			PoiFavorite poiFavorite = mapActivity.mItems.get(mapActivity.markIndex).fav;
			if (poiFavorite != null && poiTitleTv != null && poiDetailNameTv != null && poiDetailAddressTv != null && poiDetailDistanceTv != null) {
				poiTitleTv.setText(poiFavorite.name);
				poiDetailNameTv.setText(poiFavorite.name);
				poiDetailAddressTv.setText(poiFavorite.address);
				int distance = NaviCoreUtil.distance(poiFavorite.displayPos,mapActivity.locationPoint);
		    	poiDetailDistanceTv.setText(mapActivity.getResources().getString(R.string.distance)+AppInfoUtil.getFormatDistance(distance));
			}
    	}
    }

    /**
     * Uses the presenter's map only when that map exists and has its isLoad flag set; otherwise it
     * falls back to the activity's map.
     */
    private NIMapView getInvalidMap(){
    	NIMapView mMapView;
    	if(mapPresenter != null && mapPresenter.mMapView != null && mapPresenter.mMapView.isLoad){
    		mMapView = mapPresenter.mMapView;
    	}else{
    		mMapView = mapActivity.mMapView;
    	}
    	return mMapView;
    }

	@Override
	public void onClick(View v) {
		// Plain ids go to mapActivity and "_pre" ids go to mapPresenter. The map, favorite, home
		// and company buttons share one branch for both modes because their handlers do not depend
		// on the mode.
		switch (v.getId()) {
		case R.id.return_poi_detail_ll:
			// The back action switches to view 13 only when isSameGoPoiDetailFrom(0) holds;
			// otherwise the click does nothing.
			if(mapActivity.viewChangeController.isSameGoPoiDetailFrom(0)){
				mapActivity.viewChange(13);
			}
			break;
		case R.id.poi_detail_map_ib_pre:
		case R.id.poi_detail_map_ib:
			goPoiResultMap();
			break;
		case R.id.poi_detail_start_ll:
			// Each route button first changes to view 29 and then writes the point, so the route
			// page receives the new text.
			mapActivity.viewChange(29);
			goStartPoint();
			break;
		case R.id.poi_detail_pass_ll:
			mapActivity.viewChange(29);
			goPassPoint();
			break;
		case R.id.poi_detail_end_ll:
			mapActivity.viewChange(29);
			goEndPoint();
			break;
		case R.id.poi_detail_search_ll:
			mapActivity.viewChange(27);
			break;
		case R.id.poi_detail_favorite_ll_pre:
		case R.id.poi_detail_favorite_ll:
			mapActivity.favoriteController.doFavorite();
			break;
		case R.id.poi_detail_home_ll_pre:
		case R.id.poi_detail_home_ll:
			// Saves the shown POI as home and then confirms with a toast whose text depends on the
			// mode; the company branch below does the same.
			mapActivity.favoriteController.insertHome(mapActivity.mItems.get(mapActivity.markIndex).fav);
			showToast(R.string.insert_home);
			break;
		case R.id.poi_detail_company_ll_pre:
		case R.id.poi_detail_company_ll:
			mapActivity.favoriteController.insertCompany(mapActivity.mItems.get(mapActivity.markIndex).fav);
			showToast(R.string.insert_company);
			break;
		case R.id.return_poi_detail_ib_pre:
			if(mapPresenter.viewChangeController.isSameGoPoiDetailFrom(0)){
				mapPresenter.viewChange(13);
			}
			break;
		case R.id.poi_detail_start_ll_pre:
			mapPresenter.viewChange(29);
			goStartPoint();
			break;
		case R.id.poi_detail_pass_ll_pre:
			mapPresenter.viewChange(29);
			goPassPoint();
			break;
		case R.id.poi_detail_end_ll_pre:
			mapPresenter.viewChange(29);
			goEndPoint();
			break;
		case R.id.poi_detail_search_ll_pre:
			mapPresenter.viewChange(27);
			break;
		default:
			break;
		}
	}

    /**
     * Switches to view 6 and refreshes its search map, then draws the mark for markIndex on
     * whichever map getInvalidMap picks and redraws that map.
     */
    private void goPoiResultMap(){
    	if(mapPresenter != null){
    		mapPresenter.viewChange(6);
    		mapPresenter.searchMapView.refreshSearchMapView();
    	}else{
    		mapActivity.viewChange(6);
    		mapActivity.searchMapView.refreshSearchMapView();
    	}
    	mapActivity.mapController.drawPoiMark(mapActivity.markIndex,getInvalidMap());
    	mapActivity.mapController.refershMap(getInvalidMap());
    }

    private void goStartPoint(){
    	if(naviController != null){
    		naviController.setStart(mapActivity.mItems.get(mapActivity.markIndex).fav);
    		if(naviRouteView != null){
    			// Route text slot 0 holds the start point's name, and goEndPoint writes the
    			// destination into slot 1.
    			naviRouteView.setRouteText(0,mapActivity.mItems.get(mapActivity.markIndex).fav.name);
    		}
    	}
    }

    private void goPassPoint(){
    	if(naviController != null && naviRouteView != null){
    		// Stores the POI in the first waypoint slot, replacing any earlier one, and shows its
    		// name as pass point 1.
    		naviController.addList[0] = mapActivity.mItems.get(mapActivity.markIndex).fav;
    		naviRouteView.setPassPoint1(mapActivity.mItems.get(mapActivity.markIndex).fav.name);
    	}
    }

    private void goEndPoint(){
    	if(naviController != null && naviRouteView != null){
    		mapActivity.naviController.setEnd(mapActivity.mItems.get(mapActivity.markIndex).fav);
    		naviRouteView.setRouteText(1,mapActivity.mItems.get(mapActivity.markIndex).fav.name);
    	}
    }

	/**
	 * Clicking the return control runs it through onClick, so the system back key does exactly
	 * what the on-screen return button does for the current mode.
	 */
	public void onBackPressed() {
        if(returnPoiDetailLayout != null){
        	returnPoiDetailLayout.performClick();
        }
    }

}
