/*
 * Drives a bottom panel that shows a chosen map point's name, distance, address and favorite
 * state, with around-search, favorite and navigate actions, plus a close action when a
 * MapPresenter is present. Whether a MapPresenter was supplied decides each branch: initView looks
 * up the "_pre" view ids and the close button when it is present and the plain ids otherwise, and
 * the action methods drive the map through the presenter or directly through MapActivity. initView
 * must run before the setters, since they skip work while their views are null. setPoiFavorite
 * stores the point; the click handlers later read that stored PoiFavorite, swapping a placeholder
 * name for the map_center_point string first.
 */
package com.qualatra.uie.map.view.page;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellaza.mapdal.PoiFavorite;
import com.qualatra.uie.R;
import com.qualatra.uie.map.controller.NaviController;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.map.ui.MapPresenter;

public class PoiBottomView implements View.OnClickListener {
	/** 地图activity **/
    private MapActivity mapActivity;
    /** 地图业务实现类 **/
    private MapPresenter mapPresenter;
    /** poi view主视图 **/
    private LinearLayout mainView;
    /** poi名称textview **/
    private TextView pointNameTv;
    /** poi距离textview **/
    private TextView pointDisTv;
    /** 地址text **/
    private TextView pointAdTv;
    /** 收藏按钮 **/
    private ImageView pointFavoriteIv;
    /** 收藏textview **/
    private TextView pointFavoriteTv;
    /** 周边按钮 **/
    private View pointSearchLayout;
    /** 周边textview **/
    private TextView pointSearchTv;
    /** 收藏按钮  layout**/
    private View pointFavoriteLayout;
    /** 导航 layout**/
    private View pointEndLayout;
    /**处于HU状态下的关闭按钮**/
    private LinearLayout pointCloseLayout;
    /** Poi收藏对象 **/
    private PoiFavorite poiFavorite;
    /**
     * PoiBottomView构造函数
     * @param mapActivity
     * @param mapPresenter
     * @param mainView
     */
    public PoiBottomView(MapActivity mapActivity, MapPresenter mapPresenter, LinearLayout mainView) {
        // A null mapPresenter selects the plain layout and the MapActivity call paths in every
        // method below.
        this.mapActivity = mapActivity;
        this.mapPresenter = mapPresenter;
        this.mainView = mainView;
    }

    /**
     * 设置要显示的POI对象<br>
     * @param poiFavorite
     */
	public void setPoiFavorite(PoiFavorite poiFavorite) {
		// The field is assigned before the setters run because setPoiName and setPoiAddress do
		// nothing while poiFavorite is null.
		this.poiFavorite = poiFavorite;
		if (poiFavorite != null) {
			setPoiName(poiFavorite.name, false);
			// Distance and address are cleared, not kept, so values from a previously shown point
			// do not linger.
			setPoiDistance(null);
			setPoiAddress("");
			// The favorite lookup key is the name followed by the position's x and y concatenated
			// as text, so the same name at another position counts as a separate entry.
			boolean isExist = mapActivity.favoriteController.isExist(
					poiFavorite.name + poiFavorite.pos.x + poiFavorite.pos.y);
			setFavStatus(isExist);
		}
	}
    /**
     * 初始化View<br>
     */
	public void initView() {
		if (mainView != null) {
			// Each branch casts to the container type its layout uses; a layout whose view has
			// another type would fail here with ClassCastException.
			if (mapPresenter != null) {
				pointNameTv = (TextView) mainView.findViewById(R.id.point_name_tv_pre);
				pointDisTv = (TextView) mainView.findViewById(R.id.point_dis_tv_pre);
				pointAdTv = (TextView) mainView.findViewById(R.id.point_ad_tv_pre);
				pointFavoriteIv = (ImageView) mainView.findViewById(R.id.point_favorite_iv_pre);
				pointFavoriteTv = (TextView) mainView.findViewById(R.id.point_favorite_tv_pre);
				pointSearchLayout = (RelativeLayout) mainView.findViewById(R.id.point_search_ll_pre);
				pointSearchTv = (TextView) mainView.findViewById(R.id.point_search_tv_pre);
				pointFavoriteLayout = (RelativeLayout) mainView.findViewById(R.id.point_favorite_ll_pre);
				pointEndLayout = (RelativeLayout) mainView.findViewById(R.id.point_end_ll_pre);
				pointCloseLayout = (LinearLayout) mainView.findViewById(R.id.point_close_ll_pre);
				// Only the presenter layout has a close button, so only this branch wires it.
				pointCloseLayout.setOnClickListener(this);
			} else {
				pointNameTv = (TextView) mainView.findViewById(R.id.point_name_tv);
				pointDisTv = (TextView) mainView.findViewById(R.id.point_dis_tv);
				pointAdTv = (TextView) mainView.findViewById(R.id.point_ad_tv);
				pointFavoriteIv = (ImageView) mainView.findViewById(R.id.point_favorite_iv);
				pointFavoriteTv = (TextView) mainView.findViewById(R.id.point_favorite_tv);
				pointSearchLayout = (LinearLayout) mainView.findViewById(R.id.point_search_ll);
				pointFavoriteLayout = (LinearLayout) mainView.findViewById(R.id.point_favorite_ll);
				pointEndLayout = (LinearLayout) mainView.findViewById(R.id.point_end_ll);
			}
			pointSearchLayout.setOnClickListener(this);
			pointFavoriteLayout.setOnClickListener(this);
			pointEndLayout.setOnClickListener(this);
		}

	}

    /**
     * 驾车时限制
     * 		如果是驾车模式
     * 		则限制周边按钮不可用
     * @param isLimit
     */
    public void setDriverRestriction(boolean isLimit) {
    	// In plain mode nothing is restricted; in presenter mode this expects initView to have set
    	// pointSearchLayout. A limit of true disables the button and dims it to 0.3 alpha, and
    	// false restores it to enabled and fully opaque.
    	if(this.mapPresenter!=null){
    		this.mapPresenter.setViewEnable(pointSearchLayout,isLimit, -1,-1);
    		if(isLimit){
    			pointSearchLayout.setEnabled(false);
    			pointSearchLayout.setAlpha(0.3f);
    		}else{
    			pointSearchLayout.setEnabled(true);
    			pointSearchLayout.setAlpha(1);
    		}
    	}
    }
    /**
     * 重置布局为HU模式
     */
    public void resetLayoutToHU(){
    	if(this.mapPresenter!=null){
    		// The four action views and then the whole panel are handed to the presenter; the
    		// close button is null unless initView took the presenter branch.
    		mapPresenter.addUMAView(false,pointCloseLayout);
        	mapPresenter.addUMAView(false,pointSearchLayout);
        	mapPresenter.addUMAView(false,pointFavoriteLayout);
        	mapPresenter.addUMAView(false,pointEndLayout);
        	mapPresenter.addUpdateLayout(mainView);
    	}
    }
    /**
     * 设置poi名称<br>
     * 
     * @param name
     */
    public void setPoiName(String name,boolean isReplaceDefName) {
    	// An empty name, a missing point or an uninitialised view leaves both the text and the
    	// stored name unchanged.
    	if(!TextUtils.isEmpty(name)&&poiFavorite!=null&&pointNameTv!=null){
    		String replaceName = name;
    		// The placeholder is replaced only when the caller asks: setPoiFavorite passes false
    		// so it stays visible, while setPoiInfo passes true.
    		if ("\u6b63\u5728\u83b7\u53d6\u5730\u5740\u8be6\u60c5...".equals(name)&&isReplaceDefName) {
        		replaceName = mapActivity.getString(R.string.map_center_point);
        	}
        	pointNameTv.setText(replaceName);
        	// The shown name is written back so that favoriting and navigation later use the same
        	// text.
        	poiFavorite.name = replaceName;
    	}
    }
    /**
     * 检查poiName，如果是“正在获取地址详情”，则替换为“地图中心点”
     */
    private void replacePoiName(String name){
    	String replaceName = name;
    	// Unlike setPoiName this replaces the placeholder regardless of any flag, so a name kept
    	// earlier is fixed just before the point is used.
    	if("\u6b63\u5728\u83b7\u53d6\u5730\u5740\u8be6\u60c5...".equals(name)&&poiFavorite!=null){
    		replaceName = mapActivity.getString(R.string.map_center_point);
    	}
    	poiFavorite.name = replaceName;
    }
    /**
     * 设置poi距离<br>
     * 
     * @param distance
     */
    public void setPoiDistance(String distance) {
    	if(pointDisTv!=null){
    		if (distance != null) {
        		String disName = mapActivity.getString(R.string.poi_distance_name);
        		// The distance is appended to the resource prefix, e.g. "1.2km" gives the prefix
        		// followed by "1.2km"; an empty string leaves only the prefix.
        		pointDisTv.setText(disName + distance);
        	} else {
        		pointDisTv.setText("");
        	}
    	}
    }

    /**
     * 设置poi地址<br>
     * 
     * @param address
     */
    private void setPoiAddress(String address) {
    	// A null address is skipped, while an empty string clears both the label and the stored
    	// address.
    	if(address!=null&&poiFavorite!=null&&pointAdTv!=null){
    		pointAdTv.setText(address);
        	poiFavorite.address = address;
    	}
    }

    /**
     * 设置收藏<br>
     * 
     * @param favSelected
     */
    private void setFavStatus(boolean favSelected) {
    	if(pointFavoriteIv!=null&&pointFavoriteTv!=null){
    		if (favSelected) {
        		pointFavoriteIv.setBackgroundResource(R.drawable.icon_poi_star_sel);
        		// Selected and unselected states swap both the star background and the label,
        		// keeping the icon and the text in step.
        		pointFavoriteTv.setText(R.string.message_favorite);
        	} else {
        		pointFavoriteIv.setBackgroundResource(R.drawable.icon_poi_star_nor);
        		pointFavoriteTv.setText(R.string.favorite);
        	}
    	}
    }

    /**
     * 设置poi点信息<br>
     * 
     * @param name
     * @param distance
     * @param address
     */
    public void setPoiInfo(String name, String distance, String address) {
    	setPoiName(name,true);
    	setPoiDistance(distance);
    	setPoiAddress(address);
    }
    /**
     * This overload leaves the distance text as it was.
     */
    public void setPoiInfo(String name, String address) {
    	setPoiName(name,true);
    	setPoiAddress(address);
    }

    /**
     * 显示poi view<br>
     */
    public void showView() {
    	// Only a GONE panel is made visible; an INVISIBLE one stays as it is.
    	if(mainView!=null&&mainView.getVisibility()==View.GONE){
    		mainView.setVisibility(View.VISIBLE);
    	}
    	if(mapPresenter != null) {
        	// The restriction is re-read on each show so the search button reflects the current
        	// driving state.
        	boolean restriction=	mapPresenter.isDriverRestriction();
        	setDriverRestriction(restriction);
        	mapPresenter.setHUBackKeyCancelable(false);
        }
    }

    /**
     * 隐藏poi view<br>
     */
    public void hideView() {
    	// Acting only when visible keeps repeated hides from calling downCarLockView again.
    	if(mainView!=null&&mainView.getVisibility()==View.VISIBLE){
    		mainView.setVisibility(LinearLayout.GONE);
    		if(mapPresenter != null) {
    			mapPresenter.downCarLockView();
    		}else {
    			mapActivity.downCarLockView();
			}
    	}
    }

    /**
     * 判断POIView是否显示<br>
     * @return 显示-true,隐藏-false
     */
    public boolean isShow() {
        return mainView != null && mainView.getVisibility() == View.VISIBLE;
    }

	@Override
	public void onClick(View v) {
		int id = v.getId();
        switch (id) {
        // Each action is matched under both its plain and its "_pre" id, so one listener serves
        // both layouts.
        case R.id.point_search_ll:
        case R.id.point_search_ll_pre:
        	goAround();
            break;
        case R.id.point_favorite_ll:
        case R.id.point_favorite_ll_pre:
        	goFavorites();
            break;
        case R.id.point_end_ll:
        case R.id.point_end_ll_pre:
        	goNavi();
            break;
        case R.id.point_close_ll_pre:
        	goClose();
        	break;
        default:
            break;
        }
	}

	/**
	 * 点击周边服务<br>
	 */
	private void goAround() {
		// The panel is hidden before the around view is shown; in presenter mode the map shift and
		// back-key setting are also reset.
		hideView();
		if(mapPresenter != null) {
			mapPresenter.viewChangeController.addGoAroundFrom(3);
			mapActivity.aroundTypeController.showAroundView();
			mapPresenter.downCarLockView();
			mapPresenter.mMapView.removeLongClickPoi();
			mapPresenter.mMapView.setMapViewShiftX(0.0f);
			mapPresenter.setHUBackKeyCancelable(false);
		}else {
			mapActivity.viewChangeController.addGoAroundFrom(3);
			mapActivity.aroundTypeController.showAroundView();
			mapActivity.downCarLockView();
			mapActivity.mMapView.removeLongClickPoi();
		}
	}

	/**
	 * 点击收藏<br>
	 */
	private void goFavorites() {
		if(poiFavorite!=null){
			replacePoiName(poiFavorite.name);
			// The icon and label are passed along so the favorite controller can update the star
			// state itself.
			mapActivity.favoriteController.doFavorite(poiFavorite, pointFavoriteIv, pointFavoriteTv);
		}
	}

	/**
	 * 点击导航<br>
	 */
	private void goNavi() {
		if (poiFavorite != null) {
			// The name is fixed before setEnd and setRouteText so both receive the replaced name.
			replacePoiName(poiFavorite.name);
		}
		NaviController naviController = mapActivity.naviController;
		// Without a navigation controller or a stored point the click does nothing, and the panel
		// stays shown.
		if (naviController != null && poiFavorite!=null) {
			hideView();
			if(mapPresenter!=null){
				mapPresenter.mainMapView.setToolbarVisible(true);
				mapPresenter.downCarLockView();
				mapPresenter.mMapView.removeLongClickPoi();
				mapPresenter.mMapView.setMapViewShiftX(0.0f);
				mapPresenter.viewChange(36);
				naviController.setEnd(poiFavorite);
				mapPresenter.naviRouteView.setRouteText(1,poiFavorite.name);
				mapPresenter.viewChangeController.setGoRouteSchemeFrom(3);
				mapPresenter.setHUBackKeyCancelable(false);
			}else{
				mapActivity.downCarLockView();
				mapActivity.mMapView.removeLongClickPoi();
				mapActivity.viewChange(36);
				naviController.setEnd(poiFavorite);
				mapActivity.naviRouteView.setRouteText(1,poiFavorite.name);
				mapActivity.viewChangeController.setGoRouteSchemeFrom(3);
			}
		}
	}
	/**
	 * 点击关闭<br>
	 */
	public void goClose() {
		// Outside presenter mode closing only hides the panel; the map cleanup and the
		// resetLayoutToHU(true) call happen only with a presenter.
		hideView();
		if(mapPresenter != null){
			mapPresenter.mMapView.removeLongClickPoi();
			mapPresenter.mMapView.setMapViewShiftX(0.0f);
			mapPresenter.mainMapView.setToolbarVisible(true);
			mapPresenter.downCarLockView();
			mapPresenter.mainMapView.resetLayoutToHU(true);
		}
	}
}
