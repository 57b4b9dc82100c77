/*
 * Drives the route-planning screen: it binds the route buttons, shows up to three candidate routes
 * with one highlighted, and turns clicks into a route choice, a route-detail view, simulated or
 * real navigation, or a return to the map. Whether mapPresenter is non-null when initView runs
 * fixes the mode. With a presenter it binds the _pre view ids and registers its views through
 * addUMAView. Without one it uses the activity's ids and a separate title layout. Route data and
 * the selected index live in mapActivity.naviController, which this class reads and writes. A
 * ten-second CountDownTimer can press the start-navigation button automatically.
 */
package com.qualatra.uie.map.view.page;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualatra.uie.R;
import com.qualatra.uie.base.map.NIMapView;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.map.ui.MapPresenter;

/**
 * 路线规划界面视图
 * 
 */
public class RoutePlanView implements View.OnClickListener {

	private MapActivity mapActivity;
	private MapPresenter mapPresenter;
	private View titleLayout;
	private LinearLayout mainView;//路线规划的整个界面

	/**
	 * Taken in initView from the presenter or the activity, so route clicks redraw whichever
	 * instance that owner holds, which need not be this one.
	 */
	private RoutePlanView routePlanView;//路线规划显示界面的视图控制类

	/**
	 * 路线规划是否已经初始化
	 */
	private boolean isInited = false; 

	private LinearLayout returnRouteSchemeLayout; //路线规划返回上个页面按钮
	private LinearLayout routeSchemeMainLayout;//路线规划的主要布局父视图
	private RelativeLayout routeSchemeTitleLayout; //路线规划的上面标题布局父视图
	private LinearLayout routeSchemeRoad1Layout;//路线规划路线1
	private View routeSchemeRoad2Layout;//路线规划路线2
	private View routeSchemeRoad3Layout;//路线规划路线3
	private LinearLayout routeSchemeStartSimulationLayout;//路线规划开始模拟
	private LinearLayout routeSchemeStartnaviLayout;//路线规划开始导航
	private TextView routeRoad1TimeTv;//路线1的时间
	private TextView routeRoad1DistanceTv;//路线1的距离
	private TextView routeRoad2TimeTv;//路线2的时间
	private TextView routeRoad2DistanceTv;//路线2的距离
	private TextView routeRoad3TimeTv;//路线3的时间
	private TextView routeRoad3DistanceTv;//路线3的距离
	private TextView routeStartnaviDownTimerTv;//开始导航的倒计时剩余时间
	/**
	 * Values 0, 1 and 2 are the same indices that onClick passes to goClickRouteRoadButton and
	 * that setRouteSelect switches on.
	 */
	private static final int PARAMS_ROUTE_LINE_TYPE1 = 0;//路线1的索引
	private static final int PARAMS_ROUTE_LINE_TYPE2 = 0+1;//路线2的索引
	private static final int PARAMS_ROUTE_LINE_TYPE3 = 0+1+1;//路线3的索引

	/**
	 * Only initDownTimer builds it and cancelDownTimer sets it back to null, so after a cancel
	 * startDownTimer does nothing until initDownTimer runs again.
	 */
	private CountDownTimer timer = null;//倒计时时间，导航规划之后的10s倒计时，用于自动开启导航

	/**
	 * 路线规划界面构造函数
	 * @param mapActivity
	 * @param mapPresenter
	 * @param titlelayout
	 * @param layout
	 */
	public RoutePlanView(MapActivity mapActivity, MapPresenter mapPresenter, View titlelayout,LinearLayout layout) {
		// Keeps titleLayout for the activity mode, where initView looks up the title row and the
		// return button in it; isInited starts false so the first initView binds the views.
		super();
		this.mapActivity = mapActivity;
		this.mapPresenter = mapPresenter;
		this.titleLayout = titlelayout;
		this.mainView = layout;
		setInited(false);
	}
	/**
	 * Leaves titleLayout null, so initView skips the title lookups and hideView and showView never
	 * touch a title row.
	 */
	public RoutePlanView(MapActivity mapActivity, MapPresenter mapPresenter, LinearLayout layout) {
		super();
		this.mapActivity = mapActivity;
		this.mapPresenter = mapPresenter;
		this.mainView = layout;
		setInited(false);
	}


	/**
	 * 设置初始化状态
	 * @param isInited
	 */
	public void setInited(boolean isInited) {
		this.isInited = isInited;
	}

	/**
	 * 设置MapPresenter
	 * @param mapPresenter
	 */
	public void setMapPresenter(MapPresenter mapPresenter) {
		// A new presenter changes which id set initView binds and which background
		// setBGSelectColor uses.
		this.mapPresenter = mapPresenter;
		//上一状态的初始化状态需要重置为false
		setInited(false);
	}

	/**
	 * 初始化布局view
	 */
	public void initView(){
		// Binds once per isInited cycle; a null mainView leaves isInited false, so a later call
		// can still bind.
		if(mainView!=null && !isInited){
			setInited(true);
			// In presenter mode the return button is looked up inside mainView, while in activity
			// mode it comes from titleLayout.
			if(mapPresenter!=null){
				returnRouteSchemeLayout = (LinearLayout) mainView.findViewById(R.id.return_route_scheme_ll_pre);
				routeSchemeMainLayout = (LinearLayout) mainView.findViewById(R.id.route_scheme_main_rl_pre);
				routeSchemeRoad1Layout = (LinearLayout) mainView.findViewById(R.id.route_scheme_road1_ll_pre);
				routeSchemeRoad2Layout = mainView.findViewById(R.id.route_scheme_road2_ll_pre);
				routeSchemeRoad3Layout = mainView.findViewById(R.id.route_scheme_road3_ll_pre);
				routeRoad1TimeTv = (TextView)  mainView.findViewById(R.id.route_road1_time_tv_pre);
				routeRoad1DistanceTv = (TextView)  mainView.findViewById(R.id.route_road1_distance_tv_pre);
				routeRoad2TimeTv = (TextView)  mainView.findViewById(R.id.route_road2_time_tv_pre);
				routeRoad2DistanceTv = (TextView)  mainView.findViewById(R.id.route_road2_distance_tv_pre);
				routeRoad3TimeTv = (TextView)  mainView.findViewById(R.id.route_road3_time_tv_pre);
				routeRoad3DistanceTv = (TextView)  mainView.findViewById(R.id.route_road3_distance_tv_pre);
				routeStartnaviDownTimerTv = (TextView)  mainView.findViewById(R.id.route_scheme_startnavi_down_timer_tv_pre);
				routeSchemeStartSimulationLayout = (LinearLayout) mainView.findViewById(R.id.route_scheme_startSimulation_ll);
				routeSchemeStartnaviLayout = (LinearLayout) mainView.findViewById(R.id.route_scheme_startnavi_ll);
				routePlanView = mapPresenter.routePlanView;
			}else{
				if(titleLayout!=null){
					routeSchemeTitleLayout = (RelativeLayout) titleLayout.findViewById(R.id.route_scheme_title_rl);
					returnRouteSchemeLayout = (LinearLayout) titleLayout.findViewById(R.id.return_route_scheme_ll);
				}
				routeSchemeMainLayout = (LinearLayout) mainView.findViewById(R.id.route_scheme_main_rl);
				routeSchemeRoad1Layout = (LinearLayout) mainView.findViewById(R.id.route_scheme_road1_ll);
				routeSchemeRoad2Layout = mainView.findViewById(R.id.route_scheme_road2_ll);
				routeSchemeRoad3Layout = mainView.findViewById(R.id.route_scheme_road3_ll);
				routeRoad1TimeTv = (TextView)  mainView.findViewById(R.id.route_road1_time_tv);
				routeRoad1DistanceTv = (TextView)  mainView.findViewById(R.id.route_road1_distance_tv);
				routeRoad2TimeTv = (TextView)  mainView.findViewById(R.id.route_road2_time_tv);
				routeRoad2DistanceTv = (TextView)  mainView.findViewById(R.id.route_road2_distance_tv);
				routeRoad3TimeTv = (TextView)  mainView.findViewById(R.id.route_road3_time_tv);
				routeRoad3DistanceTv = (TextView)  mainView.findViewById(R.id.route_road3_distance_tv);
				routeStartnaviDownTimerTv = (TextView)  mainView.findViewById(R.id.route_scheme_startnavi_down_timer_tv);
				routeSchemeStartSimulationLayout = (LinearLayout) mainView.findViewById(R.id.route_scheme_startSimulation_ll);
				routeSchemeStartnaviLayout = (LinearLayout) mainView.findViewById(R.id.route_scheme_startnavi_ll);
				routePlanView = mapActivity.routePlanView;
			}

			// Every button in both modes reports to onClick, which tells the two id sets apart.
			routeSchemeRoad1Layout.setOnClickListener(this);
			routeSchemeRoad2Layout.setOnClickListener(this);
			routeSchemeRoad3Layout.setOnClickListener(this);
			returnRouteSchemeLayout.setOnClickListener(this);
			routeSchemeStartSimulationLayout.setOnClickListener(this);
			routeSchemeStartnaviLayout.setOnClickListener(this);
		}
	}

	/**
	 * 设置司机限制
	 * @param isRestriction
	 */
	public void setDriverRestriction(boolean isRestriction){
		// Only presenter mode applies the restriction; true disables the simulation button, so
		// touches no longer reach onClick, and fades it to 30% opacity, while false restores it.
		if(mapPresenter!=null){
			mapPresenter.setViewEnable(routeSchemeStartSimulationLayout, isRestriction, -1,-1);
			if(isRestriction){
				routeSchemeStartSimulationLayout.setEnabled(false);
				routeSchemeStartSimulationLayout.setAlpha(0.3f);
			}else{
				routeSchemeStartSimulationLayout.setEnabled(true);
				routeSchemeStartSimulationLayout.setAlpha(1f);
			}
		}
	}

	/**
	 * 将布局更改为HUD视图控件
	 * @param isClear 是否清除布局范围，如果是true，则表示清除布局范围，否则不清除布局范围
	 */
	public void resetLayoutToHU(boolean isClear){
		// Only in presenter mode: the return button is registered with true and the five route and
		// start buttons with false, the main map view is reset with false, then mainView's layout
		// range is cleared when isClear is true.
		if(mapPresenter!=null){
			mapPresenter.addUMAView(true, returnRouteSchemeLayout);
			mapPresenter.addUMAView(false, routeSchemeRoad1Layout);
			mapPresenter.addUMAView(false, routeSchemeRoad2Layout);
			mapPresenter.addUMAView(false, routeSchemeRoad3Layout);
			mapPresenter.addUMAView(false, routeSchemeStartSimulationLayout);
			mapPresenter.addUMAView(false, routeSchemeStartnaviLayout);
			if(mapPresenter.mainMapView!=null){
				mapPresenter.mainMapView.resetLayoutToHU(false);
			}
			mapPresenter.clearUpdateLayout(mainView,true,isClear);//清除布局范围
		}
	}

	/**
	 * 路线规划选择路线按钮 亮边框
	 */
	public void setRouteSchemeLines(int lineCount,int index){
		
		// Route 1 is never hidden here. A count of 1 hides routes 2 and 3, 2 hides only route 3,
		// and 3 shows both. Any other count leaves visibility as it was, while the highlight and
		// layout still refresh. For example, lineCount 2 with index 1 shows two routes and
		// highlights the second.
		if(routeSchemeRoad2Layout!=null && routeSchemeRoad3Layout!=null){
			if(lineCount==1){
				routeSchemeRoad2Layout.setVisibility(View.GONE);
				routeSchemeRoad3Layout.setVisibility(View.GONE);
			}else if(lineCount==2){
				routeSchemeRoad2Layout.setVisibility(View.VISIBLE);
				routeSchemeRoad3Layout.setVisibility(View.GONE);
			}else if(lineCount==3){
				routeSchemeRoad2Layout.setVisibility(View.VISIBLE);
				routeSchemeRoad3Layout.setVisibility(View.VISIBLE);
			}
			setRouteSelect(index);
			resetLayoutToHU(true);
		}
	}

	/**
	 * 显示路线规划界面路线信息
	 */
	public void setRouteRoadText(){
		// 设置路线信息
		if (mapActivity.naviController != null) {
			// naviController fills each route's time and distance text; these text views stay null
			// until initView has run.
			mapActivity.naviController.setRouteRoad1Text(routeRoad1TimeTv, routeRoad1DistanceTv);
			mapActivity.naviController.setRouteRoad2Text(routeRoad2TimeTv, routeRoad2DistanceTv);
			mapActivity.naviController.setRouteRoad3Text(routeRoad3TimeTv, routeRoad3DistanceTv);
		}
	}
	
	/**
	 * 路线规划选择路线按钮 置都未被选择的颜色
	 */
	private void resetRouteSchemeColor() {
		
		// Sets every route to white text and a gray background, so only the route set afterwards
		// appears selected.
		setTextSelectColor(routeRoad1TimeTv, false);
		setTextSelectColor(routeRoad1DistanceTv, false);
		setTextSelectColor(routeRoad2TimeTv, false);
		setTextSelectColor(routeRoad2DistanceTv, false);
		setTextSelectColor(routeRoad3TimeTv, false);
		setTextSelectColor(routeRoad3DistanceTv, false);
		setBGSelectColor(routeSchemeRoad1Layout, false);
		setBGSelectColor(routeSchemeRoad2Layout, false);
		setBGSelectColor(routeSchemeRoad3Layout, false);
	}

	/**
	 * 路线规划选择路线按钮 设置被选中线路的显示颜色
	 * @param selectRouteIndex 被选择的索引，路线1或路线2或路线3
	 */
	private void setRouteSelect(int selectRouteIndex) {

		// Because everything is cleared first, an index outside 0 to 2 leaves no route
		// highlighted, yet that index is still stored below.
		resetRouteSchemeColor();

		switch(selectRouteIndex){
		case 0:
			setTextSelectColor(routeRoad1TimeTv, true);
			setTextSelectColor(routeRoad1DistanceTv, true);
			setBGSelectColor(routeSchemeRoad1Layout, true);
			break;
		case 1:
			setTextSelectColor(routeRoad2TimeTv, true);
			setTextSelectColor(routeRoad2DistanceTv, true);
			setBGSelectColor(routeSchemeRoad2Layout, true);
			break;
		case 2:
			setTextSelectColor(routeRoad3TimeTv, true);
			setTextSelectColor(routeRoad3DistanceTv, true);
			setBGSelectColor(routeSchemeRoad3Layout, true);
			break;
		}
		// goClickRouteRoadButton compares a click against this stored index to tell a second click
		// on the selected route from a new choice.
		mapActivity.naviController.selectedRouteIndex = selectRouteIndex;
	}

	/**
	 * 路线规划界面，设置字体选中颜色
	 * @param tv
	 * @param isSelect
	 */
	private void setTextSelectColor(TextView tv, boolean isSelect) {
		if(tv !=null){
			if(isSelect){
				// Selected text is yellow, unselected text white.
				tv.setTextColor(mapActivity.getResources().getColor(R.color.yellow));
			}else{
				tv.setTextColor(mapActivity.getResources().getColor(R.color.white));
			}
		}
	}

	/**
	 * 路线规划界面,设置选中的背景
	 * @param ll
	 * @param isSelect
	 */
	private void setBGSelectColor(View ll, boolean isSelect) {
		if(ll!=null){
			if (isSelect) {
				// The selected drawable depends on the mode; an unselected route always gets the
				// gray color.
				if(mapPresenter!=null){
					ll.setBackgroundResource(R.drawable.route_scheme_bg_pre);
				}else{
					ll.setBackgroundResource(R.drawable.route_scheme_bg);
				}
			} else {
				ll.setBackgroundColor(mapActivity.getResources().getColor(R.color.bg_gray));
			}
		}
	}
	
	/**
	 * 仅仅隐藏视图（不包括地图），可用于跳转详情页时，需要隐藏该视图时使用
	 */
	public void hideView(){
		if(mainView!=null){
			// Only a VISIBLE view is changed, so an INVISIBLE one stays as it is; showView
			// likewise changes only a GONE view.
			if(mainView.getVisibility() == View.VISIBLE){
				mainView.setVisibility(View.GONE);
			}
		}
		// The title row is separate from mainView only in activity mode, so only then is it hidden
		// here.
		if(mapPresenter == null){
			if(titleLayout!=null){
				titleLayout.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * 仅仅显示视图，可用于从其他页面跳转回来(即BACK)，需要显示该视图时使用
	 */
	public void showView(){
		if(mainView!=null){
			if(mainView.getVisibility() == View.GONE){
				mainView.setVisibility(View.VISIBLE);
			}
		}
		if(mapPresenter == null){
			if(titleLayout!=null){
				titleLayout.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * 重置视图（空实现）
	 * @param isRePlanRoute 是否重算路线
	 */
	public void resetView(boolean isRePlanRoute){
	}
	
	/**
	 * 是否在路线规划页面
	 * @return 是否在路线规划页面，如果是，返回true，否则返回false
	 */
	private boolean isRouteSchemePage(){
		// Either status equal to 21 is enough, so with a presenter the activity's status alone can
		// still pass. The route and start buttons do nothing when this returns false.
		if((mapPresenter != null && mapPresenter.pageStauts == 21)	|| mapActivity.pageStauts == 21){
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * 显示路线规划界面路线详情
	 * @param clickIndex 点击的路线索引
	 */
	private void refreshRouteDetail(int clickIndex) {
		// The detail view comes from the same owner as the map view. Its lines are laid out with
		// the full route count and the clicked index, so it opens on the route the plan screen had
		// selected. The presenter-only layout and restriction steps run last.
		RouteDetailView routeDetailView = getRouteDetailView();
		if (routeDetailView != null) {
			routeDetailView.setRouteDetailRoadText();
			routeDetailView.setRouteDetailLines(mapActivity.naviController.routeCollection.num, clickIndex);
			mapActivity.naviController.addRouteDetailList();
			routeDetailView.updateRouteDetail();
			routeDetailView.refreshList();
			if(mapPresenter!=null){
				routeDetailView.resetLayoutToHU(true);
				routeDetailView.setDriverRestriction(mapPresenter.isDriverRestriction());
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Any click, including the one onFinish performs, first stops the auto-start countdown and
		// blanks its text.
		cancelDownTimer();
		switch (v.getId()) {
		// Route and return buttons each have an activity-mode id and a _pre id mapped to the same
		// action, while the two start buttons use one id in both modes.
		case R.id.return_route_scheme_ll:
		case R.id.return_route_scheme_ll_pre:
			goBack();
			break;
		case R.id.route_scheme_road1_ll:
		case R.id.route_scheme_road1_ll_pre:
			goClickRouteRoadButton(0);
			break;
		case R.id.route_scheme_road2_ll:
		case R.id.route_scheme_road2_ll_pre:
			goClickRouteRoadButton(1);
			break;
		case R.id.route_scheme_road3_ll:
		case R.id.route_scheme_road3_ll_pre:
			goClickRouteRoadButton(2);
			break;

		case R.id.route_scheme_startSimulation_ll:
			goStartNavi(true);
			break;
		case R.id.route_scheme_startnavi_ll:
			goStartNavi(false);
			break;

		default:
			break;
		}
	}

	/**
	 * 路线规划界面开始导航普通按钮
	 * @param isSimlation 是否为模拟导航，true表示模拟模式，false表示导航模式
	 */
	private void goStartNavi(boolean isSimlation) {
		// Outside the route page the press is ignored.
		if(isRouteSchemePage()){
			
			
			if(mapPresenter!=null){
				//有打断，则后续不跳转
				boolean isBreakDuck=mapActivity.ttsController.isDuckingSuccess();
				if(isBreakDuck){
					return;
				}
				//记录当前的地图浏览状态
				getNiMapView().backupMapStateBefore();
			}
			// After the selected route is taken, entry point 2 is recorded with the presenter's or
			// the activity's viewChangeController.
			mapActivity.naviController.takeSelectedRoute(isSimlation);
			setGoNaviFrom(2);
		}
	}
	
	/**
	 * 设置导航入口
	 * @param goNaviFrom
	 */
	private void setGoNaviFrom(int goNaviFrom){
		if(mapPresenter!=null){
			mapPresenter.viewChangeController.setGoNaviFrom(goNaviFrom);
		}else{
			mapActivity.viewChangeController.setGoNaviFrom(goNaviFrom);
		}
	}
	
	private NIMapView getNiMapView(){
		// Picks the presenter's map view in presenter mode, otherwise the activity's; goBack and
		// goStartNavi both use it.
		return mapPresenter != null ? mapPresenter.mMapView :mapActivity.mMapView;
	}
	
	private RouteDetailView getRouteDetailView(){
		// Chosen the same way as the map view, so the detail screen matches the mode.
		return mapPresenter != null ? mapPresenter.routeDetailView :mapActivity.routeDetailView;
	}

	private void goBack(){
		// Everything but the map is hidden first, then this view. The map is left showing while
		// the location is shown, the route overlay and navigation line are removed, and the owner
		// changes to view 22.
		if(mapPresenter!=null){
			mapPresenter.hideAllViewExceptMapView();
		}else{
			mapActivity.hideAllViewExceptMapView();
		}
		hideView();

		//显示地图界面
		mapActivity.locationController.showLocationPosition(getNiMapView());
		getNiMapView().removeRouteOverlay(true);
		mapActivity.naviController.clearNaviLineOverlay();
		if(mapPresenter!=null){
			mapPresenter.viewChange(22);
		}else{
			mapActivity.viewChange(22);
		}
	}
	
	
	/**
	 * 路线规划界面 点击路线按钮
	 * @param clickIndex 点击按钮的索引（路线1，路线2，路线3）
	 */
	private void goClickRouteRoadButton(int clickIndex) {
		//判断是否在规划界面
		if(isRouteSchemePage()){
			cancelDownTimer();			
			// A click on the route already selected opens details through view 35; in presenter
			// mode this is skipped while the driver is restricted. A click on another route passes
			// the collection and the clicked index to resetRoutes and redraws the buttons. For
			// example, with 0 selected a click on 1 calls setRouteSchemeLines(num, 1), which
			// highlights route 2 and stores 1.
			if (mapActivity.naviController.selectedRouteIndex == clickIndex) {//跳转到路线详情界面
				if (mapPresenter!=null) {
					if (!mapPresenter.isDriverRestriction()) {
						mapPresenter.viewChange(35);
						refreshRouteDetail(clickIndex);
					}
				} else {
					mapActivity.viewChange(35);
					refreshRouteDetail(clickIndex);
				}

			} else {//选择路线
				mapActivity.naviController.resetRoutes(mapActivity.naviController.routeCollection, clickIndex);
				if (routePlanView != null) {
					routePlanView.setRouteSchemeLines(mapActivity.naviController.routeCollection.num,clickIndex);
				}
			}

		}
	}
	
	/**
	 * 初始化倒计时
	 */
	public void initDownTimer(){
		// Does nothing when a timer already exists, so repeated calls reuse one timer.
		if(timer == null){
			// 设置10秒倒计时，每秒回调一次
			timer = new CountDownTimer(10000L, 1000) {
				// 当倒计时结束时被调用  
                @Override
                public void onFinish() {
                	if(routeStartnaviDownTimerTv!=null){
                		// Shows (0s) before the programmatic click; that click passes through
                		// onClick, which cancels the timer and blanks this text again.
                		routeStartnaviDownTimerTv.setText(""+"(0s)");
                	}
                	if (routeSchemeStartnaviLayout != null) {
                		routeSchemeStartnaviLayout.performClick();
                    }
                }  
                // 周期性(间隔为参数2，单位毫秒)调用
                @Override
                public void onTick(long millisUntilFinished) {
                	// Integer division rounds down, so 9500 ms left shows (9s).
                	long sec = millisUntilFinished / 1000;
                	if(routeStartnaviDownTimerTv!=null){
                		routeStartnaviDownTimerTv.setText("("+sec+"s)");
                	}
                }  
            };  
		}
	}
	
	/**
	 * 开始倒计时
	 */
	public void startDownTimer() {
		if(timer!=null){
    		// Cancelling first makes a running countdown start again from the full ten seconds.
    		timer.cancel();
    		timer.start();
    	}
	}
	
	/**
	 * 停止倒计时
	 */
	public void cancelDownTimer(){
		if (timer != null) {
    		timer.cancel();
    		timer = null;
    	}
		// The countdown text is cleared even when no timer exists.
		if (routeStartnaviDownTimerTv != null) {
			routeStartnaviDownTimerTv.setText("");
		}
	}
	
	/**
	 * 触发返回按钮
	 */
	public void onBackPressed(){
		// Going through performClick runs onClick, so a back press also cancels the countdown and
		// runs goBack; before initView binds the button, nothing happens.
		if (returnRouteSchemeLayout != null) {
			returnRouteSchemeLayout.performClick();
		}
	}

}
