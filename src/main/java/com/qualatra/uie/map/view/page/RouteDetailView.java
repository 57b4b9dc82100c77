/*
 * Binds a route-detail panel inside the map screen and turns its clicks into route selection and
 * navigation starts. The panel has three route summary rows, a list of route description items,
 * and return, simulate and start buttons. When a MapPresenter is set, the "_pre" view IDs are
 * bound, page arrows and scroll callbacks are wired, and the panel is re-registered with the
 * presenter after changes. Without one, the plain IDs are bound and the activity's own controllers
 * are used. initView must run before most other methods, because they read the views it looks up.
 * The selected route index lives in the activity's naviController, not here.
 */
package com.qualatra.uie.map.view.page;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ellaza.navi.RouteDescriptionItem;
import com.qualatra.uie.R;
import com.qualatra.uie.base.map.NIMapView;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.map.ui.MapPresenter;
import com.qualatra.uie.map.ui.RouteDetailAdapter;
import com.qualatra.uie.map.view.preseter.BaseListView;
import com.qualatra.uie.search.view.ScrollDisabledListView;

import java.util.ArrayList;

public class RouteDetailView implements View.OnClickListener {

	//ListView关联的路线信息
	
	private LinearLayout	routeDetailRoad1Layout;
	/**
	 * Each of the three route rows has a clickable layout that shows the selected background, plus
	 * time and distance texts that naviController fills in setRouteDetailRoadText.
	 */
	private TextView		routeDetailRoad1TimeTv;
	private TextView		routedetailRoad1DistanceTv;
	private LinearLayout 	routeDetailRoad2Layout;
	private TextView		routeDetailRoad2TimeTv;
	private TextView		routedetailRoad2DistanceTv;
	private LinearLayout 	routeDetailRoad3Layout;
	private TextView		routeDetailRoad3TimeTv;
	private TextView		routedetailRoad3DistanceTv;

	/**
	 * The up and down arrows are only looked up and wired in presenter mode; their enabled state
	 * follows the list's paging position.
	 */
	private ImageView		routeSchemeDetailUpIv;
	private ImageView		routeSchemeDetailDownIv;
	
	public	ScrollDisabledListView 	routeSchemeDetailLv;

	/**返回路线列表*/
	private LinearLayout returnRouteSchemeDetailLayout;

	/**模拟导航*/
	private LinearLayout routeSchemeDetailStartSimulationLayout;
	
	/**开始导航*/
	private LinearLayout routeSchemeDetailStartnaviLayout;
	
	/**
	 * Created anew on every initView, so an adapter reference taken before a rebind no longer
	 * feeds the list.
	 */
	public	RouteDetailAdapter		mRouteDetailAdapter;
	
	/**
	 * Page size for the arrow paging: the scroll callbacks only touch the arrows when the adapter
	 * holds more than this many items.
	 */
	public  static final int PAGE_LIST_MAX_COUNT = 4;
	/**
	 * updateRouteDetail pushes this list into the adapter only when it is non-empty, so an empty
	 * list leaves the previous items on screen.
	 */
	public	ArrayList<RouteDescriptionItem> mRouteDetailItem = new ArrayList<RouteDescriptionItem>();
	
	/**
	 * Taken from the presenter or the activity depending on mode; used to mirror a route selection
	 * made here.
	 */
	private RoutePlanView routePlanView;
	
	private MapActivity mapActivity;
	private MapPresenter mapPresenter;
	private LinearLayout mainView;
	
	/**
	 * Only stores references; no view is looked up until initView.
	 */
	public RouteDetailView(MapActivity mapActivity, MapPresenter mapPresenter, LinearLayout mainView) {
		super();
		this.mapActivity = mapActivity;
		this.mapPresenter = mapPresenter;
		this.mainView = mainView;
		this.setInited(false);
	}

	/**
	 * Keeps initView from binding views and listeners a second time.
	 */
	private boolean isInited = false;
	public void setInited(boolean inited) {
		this.isInited = inited;
	}

	/**
	 * Clearing the init flag lets the next initView rebind with the ID set matching the new mode;
	 * passing null selects the plain layout.
	 */
	public void setMapPresenter(MapPresenter mapPresenter) {
		this.mapPresenter = mapPresenter;
		this.setInited(false);
	}
	
	/**
	 * 初始化页面中的控件
	 */
	public void initView(){
		// Nothing is bound while mainView is null, and the flag stays false so a later call can
		// still bind.
		if (mainView != null && !this.isInited){
			this.setInited(true);
			mRouteDetailAdapter	= new RouteDetailAdapter(mapActivity);
			if(mapPresenter != null){
				routeDetailRoad1Layout = (LinearLayout) mainView.findViewById(R.id.route_detail_road1_ll_pre);
				routeDetailRoad2Layout = (LinearLayout) mainView.findViewById(R.id.route_detail_road2_ll_pre);
				routeDetailRoad3Layout = (LinearLayout) mainView.findViewById(R.id.route_detail_road3_ll_pre);

				routeDetailRoad1TimeTv	 = (TextView) mainView.findViewById(R.id.route_detail_road1_time_tv_pre);
				routeDetailRoad2TimeTv	 = (TextView) mainView.findViewById(R.id.route_detail_road2_time_tv_pre);
				routeDetailRoad3TimeTv	 = (TextView) mainView.findViewById(R.id.route_detail_road3_time_tv_pre);
				routedetailRoad1DistanceTv = (TextView) mainView.findViewById(R.id.route_detail_road1_distance_tv_pre);
				routedetailRoad2DistanceTv = (TextView) mainView.findViewById(R.id.route_detail_road2_distance_tv_pre);
				routedetailRoad3DistanceTv = (TextView) mainView.findViewById(R.id.route_detail_road3_distance_tv_pre);
				
				routeSchemeDetailUpIv	 = (ImageView) mainView.findViewById(R.id.route_scheme_detail_up_iv);
				routeSchemeDetailDownIv = (ImageView) mainView.findViewById(R.id.route_scheme_detail_down_iv);
				
				routeSchemeDetailLv = (ScrollDisabledListView) mainView.findViewById(R.id.route_scheme_detail_lv_pre);
				// In Lexus mode, touch scrolling and the list's enabled state are turned off, so
				// only the arrows move the list.
				if(mapPresenter.isLexus()){
					routeSchemeDetailLv.setScrollable(false);
					routeSchemeDetailLv.setEnabled(false);
				}else{
					routeSchemeDetailLv.setScrollable(true);
				}
				// Callbacks only act when there are more than PAGE_LIST_MAX_COUNT items: at the
				// top up is disabled, at the bottom down is disabled, and when idle both are
				// enabled. The panel is then re-registered because the arrows' state changed.
				routeSchemeDetailLv.setOnScrollCallBack(new BaseListView.OnScrollCallBack() {
					
					@Override
					public void onScrollTop() {
						if(mRouteDetailAdapter.getCount() > PAGE_LIST_MAX_COUNT){
							routeSchemeDetailUpIv.setEnabled(false);
							routeSchemeDetailDownIv.setEnabled(true);
							resetLayoutToHU(false);
						}
					}
					@Override
					public void onScrollIdle() {
						if(mRouteDetailAdapter.getCount() > PAGE_LIST_MAX_COUNT){
							routeSchemeDetailUpIv.setEnabled(true);
							routeSchemeDetailDownIv.setEnabled(true);
			    			resetLayoutToHU(false);
						}
					}
					
					@Override
					public void onScrollBottom() {
						if(mRouteDetailAdapter.getCount() > PAGE_LIST_MAX_COUNT){
							routeSchemeDetailUpIv.setEnabled(true);
							routeSchemeDetailDownIv.setEnabled(false);
			    			resetLayoutToHU(false);
						}
					}
				});
				
				returnRouteSchemeDetailLayout		 = (LinearLayout) mainView.findViewById(R.id.return_route_scheme_detail_ll_pre);
				routeSchemeDetailStartSimulationLayout = (LinearLayout) mainView.findViewById(R.id.route_scheme_detail_startSimulation_ll_pre);
				routeSchemeDetailStartnaviLayout		= (LinearLayout) mainView.findViewById(R.id.route_scheme_detail_startnavi_ll_pre);
				
				// The adapter gets the presenter here and null in plain mode, so the same adapter
				// class serves both layouts.
				mRouteDetailAdapter.setMapPresenter(mapPresenter);
				routeSchemeDetailLv.setAdapter(mRouteDetailAdapter);
				
				routeSchemeDetailUpIv.setOnClickListener(this);
				routeSchemeDetailDownIv.setOnClickListener(this);
				
				routePlanView = mapPresenter.routePlanView;
			}else{
				routeDetailRoad1Layout = (LinearLayout) mainView.findViewById(R.id.route_detail_road1_ll);
				routeDetailRoad2Layout = (LinearLayout) mainView.findViewById(R.id.route_detail_road2_ll);
				routeDetailRoad3Layout = (LinearLayout) mainView.findViewById(R.id.route_detail_road3_ll);
				
				routeDetailRoad1TimeTv	 = (TextView) mainView.findViewById(R.id.route_detail_road1_time_tv);
				routeDetailRoad2TimeTv	 = (TextView) mainView.findViewById(R.id.route_detail_road2_time_tv);
				routeDetailRoad3TimeTv	 = (TextView) mainView.findViewById(R.id.route_detail_road3_time_tv);
				routedetailRoad1DistanceTv = (TextView) mainView.findViewById(R.id.route_detail_road1_distance_tv);
				routedetailRoad2DistanceTv = (TextView) mainView.findViewById(R.id.route_detail_road2_distance_tv);
				routedetailRoad3DistanceTv = (TextView) mainView.findViewById(R.id.route_detail_road3_distance_tv);
				
				routeSchemeDetailLv = (ScrollDisabledListView) mainView.findViewById(R.id.route_scheme_detail_lv);
				routeSchemeDetailLv.setScrollable(true);
				
				returnRouteSchemeDetailLayout		 = (LinearLayout) mainView.findViewById(R.id.return_route_scheme_detail_ll);
				routeSchemeDetailStartSimulationLayout = (LinearLayout) mainView.findViewById(R.id.route_scheme_detail_startSimulation_ll);
				routeSchemeDetailStartnaviLayout		= (LinearLayout) mainView.findViewById(R.id.route_scheme_detail_startnavi_ll);

				mRouteDetailAdapter.setMapPresenter(null);
				
				routeSchemeDetailLv.setAdapter(mRouteDetailAdapter);
				
				routePlanView = mapActivity.routePlanView;
			}
			// Rows and buttons get this listener in both modes; onClick tells the layouts apart by
			// view ID.
			routeDetailRoad1Layout.setOnClickListener(this);
			routeDetailRoad2Layout.setOnClickListener(this);
			routeDetailRoad3Layout.setOnClickListener(this);
			returnRouteSchemeDetailLayout.setOnClickListener(this);
			routeSchemeDetailStartSimulationLayout.setOnClickListener(this);
			routeSchemeDetailStartnaviLayout.setOnClickListener(this);
		}
	}
	
	/**
	 * 系统驾驶限制后设置
	 */
	public void setDriverRestriction(boolean isDriverRestriction){
		// In presenter mode a restriction acts like back, which clicks the return button; in plain
		// mode, or when the restriction is lifted, nothing happens.
		if (mapPresenter != null){
			if (isDriverRestriction){
				this.onBackPressed();
			}
		}
	}
	
	/**
	 * Only acts in presenter mode when isLexus is true. The return layout is the only view passed
	 * true; every other control is passed false. All views are registered before clearUpdateLayout
	 * runs on the whole panel with isAdd.
	 */
	public void resetLayoutToHU(boolean isAdd) {
		if(mapPresenter != null && mapPresenter.isLexus()){
			mapPresenter.addUMAView(true, this.returnRouteSchemeDetailLayout);
			mapPresenter.addUMAView(false, this.routeDetailRoad1Layout);
			mapPresenter.addUMAView(false, this.routeDetailRoad2Layout);
			mapPresenter.addUMAView(false, this.routeDetailRoad3Layout);
			mapPresenter.addUMAView(false, this.routeSchemeDetailStartSimulationLayout);
			mapPresenter.addUMAView(false, this.routeSchemeDetailStartnaviLayout);
			mapPresenter.addUMAView(false, this.routeSchemeDetailUpIv);
			mapPresenter.addUMAView(false, this.routeSchemeDetailDownIv);
			
			mapPresenter.clearUpdateLayout(this.mainView, true, isAdd);
		}
	}
	
	public void setRouteDetailLines(int num, int selectIndex){
		// Returns early only when neither row 2 nor row 3 has been bound, which is the case before
		// initView.
		if((routeDetailRoad2Layout == null) && (routeDetailRoad3Layout == null)){
			return;
		}
		
		// Row 1 is always left visible. A num outside 1..3 leaves visibility unchanged, but the
		// selection below is still applied. Example: num=2, selectIndex=1 hides row 3 and
		// highlights row 2.
		if(num == 1){
			routeDetailRoad2Layout.setVisibility(View.GONE);
			routeDetailRoad3Layout.setVisibility(View.GONE);
		}else if(num == 2){
			routeDetailRoad2Layout.setVisibility(View.VISIBLE);
			routeDetailRoad3Layout.setVisibility(View.GONE);
		}else if(num == 3){
			routeDetailRoad2Layout.setVisibility(View.VISIBLE);
			routeDetailRoad3Layout.setVisibility(View.VISIBLE);
		}
		
		setRouteDetailSelect(selectIndex);
	}
	
	/**
	 * Each row's texts are filled by naviController; nothing changes while it is null.
	 */
	public void setRouteDetailRoadText(){
		if (mapActivity.naviController != null) {
			mapActivity.naviController.setRouteRoad1Text(routeDetailRoad1TimeTv, routedetailRoad1DistanceTv);
			mapActivity.naviController.setRouteRoad2Text(routeDetailRoad2TimeTv, routedetailRoad2DistanceTv);
			mapActivity.naviController.setRouteRoad3Text(routeDetailRoad3TimeTv, routedetailRoad3DistanceTv);
		}

	}

	/**
	 * Sets all rows to unselected so that setRouteDetailSelect can then highlight exactly one.
	 */
	private void resetRouteDetailColor() {
		setTextSelectColor(this.routeDetailRoad1TimeTv, false);
		setTextSelectColor(this.routedetailRoad1DistanceTv, false);
		setTextSelectColor(this.routeDetailRoad2TimeTv, false);
		setTextSelectColor(this.routedetailRoad2DistanceTv, false);
		setTextSelectColor(this.routeDetailRoad3TimeTv, false);
		setTextSelectColor(this.routedetailRoad3DistanceTv, false);

		setBGSelectColor(this.routeDetailRoad1Layout, false);
		setBGSelectColor(this.routeDetailRoad2Layout, false);
		setBGSelectColor(this.routeDetailRoad3Layout, false);
	}

	
	/**
	 * An index outside 0..2 leaves no row highlighted, but it is still stored as
	 * selectedRouteIndex, which goClickRouteDetailButton compares clicks against.
	 */
	private void setRouteDetailSelect(int routeIndex) {
		resetRouteDetailColor();
		switch (routeIndex) {
		case 0:
			setTextSelectColor(this.routeDetailRoad1TimeTv, true);
			setTextSelectColor(this.routedetailRoad1DistanceTv, true);
			setBGSelectColor(this.routeDetailRoad1Layout, true);
			break;
		case 1:
			setTextSelectColor(this.routeDetailRoad2TimeTv, true);
			setTextSelectColor(this.routedetailRoad2DistanceTv, true);
			setBGSelectColor(this.routeDetailRoad2Layout, true);
			break;
		case 2:
			setTextSelectColor(this.routeDetailRoad3TimeTv, true);
			setTextSelectColor(this.routedetailRoad3DistanceTv, true);
			setBGSelectColor(this.routeDetailRoad3Layout, true);
			break;

		default:
			break;
		}
		mapActivity.naviController.selectedRouteIndex = routeIndex;
	}

	/**
	 * In presenter mode both states use black text, so only the background marks the selection
	 * there. In plain mode the selected row is yellow and the others are white.
	 */
	private void setTextSelectColor(TextView tv, boolean isSelected) {
		if (tv != null) {
			if (isSelected) {
				if (mapPresenter != null){
					tv.setTextColor(mapActivity.getResources().getColor(R.color.black));
				}else{
					tv.setTextColor(mapActivity.getResources().getColor(R.color.yellow));
					}
			} else {
				if (mapPresenter != null){
					tv.setTextColor(mapActivity.getResources().getColor(R.color.black));
				}else{
					tv.setTextColor(mapActivity.getResources().getColor(R.color.white));
				}
			}
		}
	}

	/**
	 * Each mode has its own selected and unselected backgrounds; plain mode uses a gray color
	 * rather than a drawable for unselected rows.
	 */
	private void setBGSelectColor(LinearLayout bgLayout, boolean isSelected) {
		if (bgLayout != null) {
			if (isSelected) {
				if (mapPresenter != null){
					bgLayout.setBackgroundResource(R.drawable.route_detail_bg);
				}else{
					bgLayout.setBackgroundResource(R.drawable.route_scheme_bg);}
			} else {
				if (mapPresenter != null){
					bgLayout.setBackgroundResource(R.drawable.route_detail_bg_nor);
				}else{
					bgLayout.setBackgroundColor(mapActivity.getResources().getColor(R.color.bg_gray));
				}
			}
		}
	}
	
	/**
	 * The adapter is refreshed only when there are items and initView has created it.
	 */
	public void updateRouteDetail() {
		if (mRouteDetailItem != null && mRouteDetailItem.size() > 0) {
			if (mRouteDetailAdapter != null) {
				mRouteDetailAdapter.setRouteDetailItems(mRouteDetailItem);
				mRouteDetailAdapter.notifyDataSetChanged();
				if (routeSchemeDetailLv != null){
					// Resets to the first item so the list for a newly chosen route starts at the
					// top.
					routeSchemeDetailLv.scrollTo(0, 0);
					routeSchemeDetailLv.setSelection(0);
				}
			}
		}
	}
	
	/**
	 * 隐藏控件
	 */
	public void hideView(){
		// Only switches between VISIBLE and GONE; a panel that is INVISIBLE is left as it is.
		if (mainView != null && mainView.getVisibility() == View.VISIBLE){
			mainView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 显示控件
	 */
	public void showView(){
		if (mainView != null && mainView.getVisibility() == View.GONE){
			mainView.setVisibility(View.VISIBLE);
		}
	}
	
	public void resetView(boolean isClean){
		
	}
	
	/**
	 * Returns to the top. In presenter mode up is then disabled, and down is enabled only when
	 * there are more than 4 items: 6 items enable it, 4 do not.
	 */
	public void refreshList(){
		routeSchemeDetailLv.setSelection(0);
		routeSchemeDetailLv.scrollTo(0, 0);
		if (mapPresenter != null){
			routeSchemeDetailUpIv.setEnabled(false);
			if(mRouteDetailAdapter.getCount() <= this.PAGE_LIST_MAX_COUNT){
				routeSchemeDetailDownIv.setEnabled(false);
			}else{
				routeSchemeDetailDownIv.setEnabled(true);
			}
		}
	}
	
	/**
	 * True when either the presenter's or the activity's pageStauts equals 22. Navigation and
	 * route switching are only allowed in that state.
	 */
	private boolean isRouteDetailPage() {
		if((mapPresenter != null && mapPresenter.pageStauts == 22) ||
				(mapActivity.pageStauts == 22)){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Sends the origin code to whichever viewChangeController belongs to the current mode.
	 */
	private void setGoNaviFrom(int from) {
		if (mapPresenter != null) {
			this.mapPresenter.viewChangeController.setGoNaviFrom(from);
		} else {
			mapActivity.viewChangeController.setGoNaviFrom(from);
		}
	}

	/**
	 * Chooses the map view from the presenter when one is set, otherwise from the activity.
	 */
	private NIMapView getNiMapView() {
		return mapPresenter != null ? mapPresenter.mMapView : mapActivity.mMapView;
	}
	
	@Override
	public void onClick(View view) {
		// The plain and "_pre" IDs share cases, so one listener serves both layouts. A row click
		// selects the route, returns the list to the top and re-registers the panel.
		switch (view.getId()) {
		case R.id.route_detail_road1_ll:
		case R.id.route_detail_road1_ll_pre:
			goClickRouteDetailButton(0);
			refreshList();
			resetLayoutToHU(false);
			break;
		case R.id.route_detail_road2_ll:
		case R.id.route_detail_road2_ll_pre:
			goClickRouteDetailButton(1);
			refreshList();
			resetLayoutToHU(false);
			break;
		case R.id.route_detail_road3_ll:
		case R.id.route_detail_road3_ll_pre:
			goClickRouteDetailButton(2);
			refreshList();
			resetLayoutToHU(false);
			break;
		/**开始模拟导航*/
		case R.id.route_scheme_detail_startSimulation_ll:
		case R.id.route_scheme_detail_startSimulation_ll_pre:
			goStartNavi(true);
			break;
		/**开始导航*/
		case R.id.route_scheme_detail_startnavi_ll:
		case R.id.route_scheme_detail_startnavi_ll_pre:
			goStartNavi(false);
			break;
		/**返回路线列表*/
		case R.id.return_route_scheme_detail_ll:
			// Each return-button variant calls viewChange(34) on its own owner: the activity in
			// plain mode, the presenter in presenter mode.
			mapActivity.viewChange(34);
			break;
		/**返回路线列表*/
		case R.id.return_route_scheme_detail_ll_pre:
			mapPresenter.viewChange(34);
			break;
			
		/**向上滑动*/
		case R.id.route_scheme_detail_up_iv:
			// Moves back one page, clamped at 0. For example, a first visible position of 6
			// scrolls to 2. A first visible position of 3 gives -1, which becomes 0, so up is
			// disabled.
			int selectionIndex = routeSchemeDetailLv.getFirstVisiblePosition() - this.PAGE_LIST_MAX_COUNT;
			selectionIndex = Math.max(selectionIndex, 0);
			routeSchemeDetailLv.smoothScrollToPositionFromTop(selectionIndex, 0);
			this.routeSchemeDetailDownIv.setEnabled(true);
			this.routeSchemeDetailUpIv.setEnabled(selectionIndex != 0);
			break;
			
		/**向下滑动*/
		case R.id.route_scheme_detail_down_iv:
			// Puts the last visible item at the top. Down stays enabled while that index is below
			// count minus 4: with 10 items, index 3 keeps it on (3<6) and index 7 turns it off.
			selectionIndex = this.routeSchemeDetailLv.getLastVisiblePosition();
			this.routeSchemeDetailLv.smoothScrollToPositionFromTop(selectionIndex, 0);
			this.routeSchemeDetailUpIv.setEnabled(true);
			this.routeSchemeDetailDownIv.setEnabled(selectionIndex < (mRouteDetailAdapter.getCount() - this.PAGE_LIST_MAX_COUNT));
			break;
		}
	}
	
	/**
	 * Only acts on the detail page, and only when a different route is clicked, so clicking the
	 * current row does nothing. The detail is rebuilt first, then the routes are reset and the
	 * plan view is updated to match.
	 */
	private void goClickRouteDetailButton(int index) {
		if (isRouteDetailPage()
				&& mapActivity.naviController.selectedRouteIndex != index) {
			refreshRouteDetail(index);
			mapActivity.naviController.resetRoutes(mapActivity.naviController.routeCollection, index);
			if (routePlanView != null){
				routePlanView.setRouteSchemeLines(mapActivity.naviController.routeCollection.num, index);
			}
		}
	}
	
	/**
	 * The order matters: texts first, then row visibility and selection, which also stores
	 * selectedRouteIndex. naviController's addRouteDetailList runs before updateRouteDetail pushes
	 * mRouteDetailItem into the adapter.
	 */
	private void refreshRouteDetail(int index){
		setRouteDetailRoadText();
		setRouteDetailLines(mapActivity.naviController.routeCollection.num,index);
		mapActivity.naviController.addRouteDetailList();
		updateRouteDetail();
	}

	/**
	 * Only on the detail page. In presenter mode, a true isDuckingSuccess returns without
	 * starting; otherwise the map state is backed up first. The selected route is then taken and
	 * the origin is recorded as 3.
	 */
	private void goStartNavi(boolean isSimulationNavi) {
		if (isRouteDetailPage()) {
			if(mapPresenter != null){
				if(mapActivity.ttsController.isDuckingSuccess()){
					return;
				}else{
					getNiMapView().backupMapStateBefore();
				}
			}
			mapActivity.naviController.takeSelectedRoute(isSimulationNavi);
			setGoNaviFrom(3);
		}
	}
	/**
	 * Back reuses the return button's click so it takes the same path; before initView this does
	 * nothing.
	 */
	public void onBackPressed() {
		if (returnRouteSchemeDetailLayout != null) {
			returnRouteSchemeDetailLayout.performClick();
		}
	}
}
