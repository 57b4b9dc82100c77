/*
 * Drives the route-planning page: it binds a start field, an end field, up to three waypoint rows,
 * home and company shortcuts and a history list, and writes the user's choices into
 * mapActivity.naviController (start, end, addList[0..2], routePointSetType). It works with two
 * layouts. When a MapPresenter is present, it looks up the _pre widget ids, adds up/down scroll
 * arrows and sends dialogs, toasts and page changes through the presenter. Otherwise it uses the
 * plain ids and the activity itself. initView must run before any method that touches widgets;
 * showView, resetView and onClick then keep row visibility, waypoint slots and arrow states
 * consistent with each other.
 */
package com.qualatra.uie.map.view.page;

import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellaza.mapdal.NaviCoreUtil;
import com.ellaza.mapdal.PoiFavorite;
import com.qualatra.uie.R;
import com.qualatra.uie.dao.Company;
import com.qualatra.uie.dao.Home;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.map.ui.MapPresenter;
import com.qualatra.uie.map.ui.NaviHistoryAdapter;
import com.qualatra.uie.map.view.preseter.BaseScrollView;

/**
 * 导航线路规划的页面
 */
public class NaviRouteView implements View.OnClickListener{
	/**
	 * Created in initView. Its list comes from favoriteController.read_history(), and resetView
	 * and the clear-history footer replace it later.
	 */
	private NaviHistoryAdapter naviHistoryAdapter;
	/**
	 * Root layout that every widget is looked up in; initView does nothing while it is null.
	 */
	private LinearLayout mainView;
	/**
	 * Null selects the plain layout and the activity's own dialogs and page switching; non-null
	 * selects the _pre layout and presenter-driven behaviour. Almost every method branches on this
	 * field.
	 */
	private MapPresenter mapPresenter;
	private MapActivity mapActivity;
	/**
	 * 自适应屏幕控件
	 */
	private ImageView naviMainNewDotIv,naviMainNewAddIv,naviMainNewEndAddIv,
	naviMainNewRoadIv1,naviMainNewRoadIv2,naviMainNewRoadIv3,naviMainNewUpIv,naviMainNewDownIv;
	private TextView naviMainNewEndTv,naviMainNewShowCompanyDisTv,naviMainNewShowHomeDisTv,naviMainNewStartTv,naviMainNewStartPlanTv,
	naviMainNewRoadTv1,naviMainNewRoadTv2,naviMainNewRoadTv3,naviMainNewSystemTv,footTv;
	private LinearLayout naviMainNewBackLayout,naviMainNewExLayout,naviMainNewRoadLayout3,naviMainNewRoadLayout1,
	naviMainNewRoadLayout2,naviMainNewShowCompanyLayout,naviMainNewShowHomeLayout,
	naviMainNewSetCompanyLayout,naviMainNewSetHomeLayout,naviMainNewHistroyLvFooter,
	naviMainRoadLl;
	/**
	 * Bound to the history adapter; initView also gives it an inflated empty view that is added to
	 * the list's parent.
	 */
	private ListView naviMainNewHistroyLv;
	/**
	 * Scroll container for the page; its scroll callback and the up/down arrows are set up only in
	 * presenter mode.
	 */
	private BaseScrollView naviMainNewSv;
	
	/**
	 * 途经点类型比较
	 */
	private final int ROUTE_TYPE_NAVI_START = 0;
	/**
	 * These values, starting with START = 0 above, are stored in naviController.routePointSetType
	 * by goSearch and matched in setRouteText and updateMyLocationPosition. PASS1 to PASS3 map to
	 * addList[0] to addList[2].
	 */
	private final int ROUTE_TYPE_NAVI_END = 1;
	private final int ROUTE_TYPE_NAVI_PASS1 = 2;
	private final int ROUTE_TYPE_NAVI_PASS2 = 3;
	private final int ROUTE_TYPE_NAVI_PASS3 = 4;
	/**
	 * Guards initView so widgets are looked up and listeners attached only once until the flag is
	 * cleared again.
	 */
	private boolean isInited = false;
	
	/**
	 * 构造方法
	 * @param mapActivity
	 * @param mapPresenter
	 * @param view
	 */
	public NaviRouteView(MapActivity mapActivity, MapPresenter mapPresenter,LinearLayout view) {
		this.mapActivity = mapActivity;
		this.mapPresenter = mapPresenter;
		this.mainView = view;
		// No widgets are bound yet. showView, resetView, onClick and setRouteText dereference them
		// without null checks, so initView has to run first.
		setInited(false);
	}
	/**
	 * 设置控件是否初始化
	 * @param isInited
	 */
	public void setInited(boolean isInited) {
		this.isInited = isInited;
	}
	/**
	 * 设置mapPresenter
	 * @param mapPresenter
	 */
	public void setMapPresenter(MapPresenter mapPresenter) {
		this.mapPresenter = mapPresenter;
		// A different presenter can mean a different id set, so the flag is cleared to let the
		// next initView rebind every widget.
		setInited(false);
	}

	/**
	 * 初始化方法
	 */
	public void initView(){
		// A null root leaves every widget field null; the flag is set before binding, so a second
		// call is a no-op.
		if(mainView != null && !isInited){
			setInited(true);
			if(mapPresenter != null){
				// Presenter mode: every widget is resolved from the _pre ids.
				naviMainNewStartTv = (TextView) mainView.findViewById(R.id.navi_main_new_start_tv_pre);
				naviMainNewEndTv = (TextView) mainView.findViewById(R.id.navi_main_new_end_tv_pre);
				naviMainNewBackLayout = (LinearLayout) mainView.findViewById(R.id.navi_main_new_back_ll_pre);
				naviMainNewAddIv = (ImageView) mainView.findViewById(R.id.navi_main_new_add_iv_pre);
				naviMainNewExLayout = (LinearLayout) mainView.findViewById(R.id.navi_main_new_ex_ll_pre);

				naviMainNewRoadLayout1 = (LinearLayout) mainView.findViewById(R.id.navi_main_new_road_ll1_pre);
				naviMainNewRoadTv1 = (TextView) mainView.findViewById(R.id.navi_main_new_road_tv1_pre);
				naviMainNewRoadIv1 = (ImageView) mainView.findViewById(R.id.navi_main_new_road_iv1_pre);
				naviMainNewRoadLayout2 = (LinearLayout) mainView.findViewById(R.id.navi_main_new_road_ll2_pre);
				naviMainNewRoadTv2 = (TextView) mainView.findViewById(R.id.navi_main_new_road_tv2_pre);
				naviMainNewRoadIv2 = (ImageView) mainView.findViewById(R.id.navi_main_new_road_iv2_pre);

				naviMainNewRoadLayout3 = (LinearLayout) mainView.findViewById(R.id.navi_main_new_road_ll3_pre);
				naviMainNewRoadTv3 = (TextView) mainView.findViewById(R.id.navi_main_new_road_tv3_pre);
				naviMainNewRoadIv3 = (ImageView) mainView.findViewById(R.id.navi_main_new_road_iv3_pre);
				naviMainNewDotIv = (ImageView) mainView.findViewById(R.id.navi_main_new_dot_iv_pre);
				naviMainNewEndAddIv = (ImageView) mainView.findViewById(R.id.navi_main_new_end_add_iv_pre);
				naviMainNewShowHomeLayout = (LinearLayout) mainView.findViewById(R.id.navi_main_new_show_home_ll_pre);
				naviMainNewSetHomeLayout = (LinearLayout) mainView.findViewById(R.id.navi_main_new_set_home_ll_pre);
				naviMainNewShowHomeDisTv = (TextView) mainView.findViewById(R.id.navi_main_new_show_home_dis_tv_pre);
				naviMainNewShowCompanyLayout = (LinearLayout) mainView.findViewById(R.id.navi_main_new_show_company_ll_pre);
				naviMainNewSetCompanyLayout = (LinearLayout) mainView.findViewById(R.id.navi_main_new_set_company_ll_pre);
				naviMainNewShowCompanyDisTv = (TextView) mainView.findViewById(R.id.navi_main_new_show_company_dis_tv_pre);
				naviMainNewSystemTv = (TextView) mainView.findViewById(R.id.navi_main_new_system_tv_pre);
				naviMainNewStartPlanTv = (TextView) mainView.findViewById(R.id.navi_main_new_start_plan_tv_pre);
				naviMainNewHistroyLv = (ListView) mainView.findViewById(R.id.navi_main_new_histroy_lv_pre);
				naviMainNewHistroyLvFooter = (LinearLayout) mainView.findViewById(R.id.navi_main_new_histroy_lv_footer_pre);
				footTv = (TextView) mainView.findViewById(R.id.navi_main_new_histroy_tv_footer_pre);
				//当前列表无记录时默认显示的
				RelativeLayout navi_history_list_empty_view = (RelativeLayout) LayoutInflater.from(mainView.getContext()).inflate(R.layout.navi_history_empty_view_pre,null);
				// The empty view is added to the list's parent so that ListView can show it in
				// place of the list whenever the adapter has no rows.
				ViewGroup p = (ViewGroup) naviMainNewHistroyLv.getParent();
				p.addView(navi_history_list_empty_view);
				naviMainNewHistroyLv.setEmptyView(navi_history_list_empty_view);
				//设置历史记录
				naviHistoryAdapter = new NaviHistoryAdapter(mapActivity);
				// In this branch the adapter receives the presenter, and no item click listener is
				// set on the list.
				naviHistoryAdapter.setMapPresenter(mapPresenter);
				naviHistoryAdapter.setHistoryList(mapActivity.favoriteController.read_history());
				naviMainNewHistroyLv.setAdapter(naviHistoryAdapter);
				naviMainNewSv = (BaseScrollView) mainView.findViewById(R.id.navi_main_new_sv_pre);
				//上下箭头
				naviMainNewUpIv = (ImageView) mainView.findViewById(R.id.navi_main_new_up_iv_pre);
				naviMainNewDownIv = (ImageView) mainView.findViewById(R.id.navi_main_new_down_iv_pre);
				naviMainRoadLl = (LinearLayout) mainView.findViewById(R.id.navi_main_road_ll_pre);
				// The arrows are bound only from the _pre layout, which is why their cases in
				// onClick have no plain-id twin.
				naviMainNewUpIv.setOnClickListener(this);
				naviMainNewDownIv.setOnClickListener(this);

				// A presenter check decides whether the scroll view scrolls by itself; when it is
				// turned off, the arrows remain the way to move the page.
				if(mapPresenter.isLexus()){
					naviMainNewSv.setScrollable(false);
				}else{
					naviMainNewSv.setScrollable(true);
				}
				// Keeps the arrow states in step with the scroll position, and re-applies the
				// presenter layout after each scroll phase.
				naviMainNewSv.setOnScrollCallBack(new BaseScrollView.OnScrollCallBack(){
					@Override
					public void onScrollTop() {
						// At the top, down is enabled first. checkScrollButtonStatus can then
						// disable it again when the rows and history are too few to scroll.
						naviMainNewUpIv.setEnabled(false);
						naviMainNewDownIv.setEnabled(true);
						checkScrollButtonStatus();
						naviMainNewSv.scrollTo(0,0);
						resetLayoutToHU();
					}

					@Override
					public void onScrollBottom() {
						// At the bottom only the up arrow stays enabled.
						naviMainNewUpIv.setEnabled(true);
						naviMainNewDownIv.setEnabled(false);
						resetLayoutToHU();
					}

					@Override
					public void onScrollIdle() {
						// Between the two ends both arrows are enabled.
						naviMainNewUpIv.setEnabled(true);
						naviMainNewDownIv.setEnabled(true);
						resetLayoutToHU();
					}
					
				});
			}else{
				// Plain mode uses the same widgets from the ids without _pre. The arrows, footTv
				// and the scroll callback are not bound here, so those fields stay null.
				naviMainNewStartTv = (TextView) mainView.findViewById(R.id.navi_main_new_start_tv);
				naviMainNewEndTv = (TextView) mainView.findViewById(R.id.navi_main_new_end_tv);
				naviMainNewBackLayout = (LinearLayout) mainView.findViewById(R.id.navi_main_new_back_ll);
				naviMainNewAddIv = (ImageView) mainView.findViewById(R.id.navi_main_new_add_iv);
				naviMainNewExLayout = (LinearLayout) mainView.findViewById(R.id.navi_main_new_ex_ll);

				naviMainNewRoadLayout1 = (LinearLayout) mainView.findViewById(R.id.navi_main_new_road_ll1);
				naviMainNewRoadTv1 = (TextView) mainView.findViewById(R.id.navi_main_new_road_tv1);
				naviMainNewRoadIv1 = (ImageView) mainView.findViewById(R.id.navi_main_new_road_iv1);
				naviMainNewRoadLayout2 = (LinearLayout) mainView.findViewById(R.id.navi_main_new_road_ll2);
				naviMainNewRoadTv2 = (TextView) mainView.findViewById(R.id.navi_main_new_road_tv2);
				naviMainNewRoadIv2 = (ImageView) mainView.findViewById(R.id.navi_main_new_road_iv2);

				naviMainNewRoadLayout3 = (LinearLayout) mainView.findViewById(R.id.navi_main_new_road_ll3);
				naviMainNewRoadTv3 = (TextView) mainView.findViewById(R.id.navi_main_new_road_tv3);
				naviMainNewRoadIv3 = (ImageView) mainView.findViewById(R.id.navi_main_new_road_iv3);
				naviMainNewDotIv = (ImageView) mainView.findViewById(R.id.navi_main_new_dot_iv);
				naviMainNewEndAddIv = (ImageView) mainView.findViewById(R.id.navi_main_new_end_add_iv);
				naviMainNewShowHomeLayout = (LinearLayout) mainView.findViewById(R.id.navi_main_new_show_home_ll);
				naviMainNewSetHomeLayout = (LinearLayout) mainView.findViewById(R.id.navi_main_new_set_home_ll);
				naviMainNewShowHomeDisTv = (TextView) mainView.findViewById(R.id.navi_main_new_show_home_dis_tv);
				naviMainNewShowCompanyLayout = (LinearLayout) mainView.findViewById(R.id.navi_main_new_show_company_ll);
				naviMainNewSetCompanyLayout = (LinearLayout) mainView.findViewById(R.id.navi_main_new_set_company_ll);
				naviMainNewShowCompanyDisTv = (TextView) mainView.findViewById(R.id.navi_main_new_show_company_dis_tv);
				naviMainNewSystemTv = (TextView) mainView.findViewById(R.id.navi_main_new_system_tv);
				naviMainNewStartPlanTv = (TextView) mainView.findViewById(R.id.navi_main_new_start_plan_tv);
				naviMainNewHistroyLv = (ListView) mainView.findViewById(R.id.navi_main_new_histroy_lv);
				naviMainNewHistroyLvFooter = (LinearLayout) mainView.findViewById(R.id.navi_main_new_histroy_lv_footer);
				RelativeLayout navi_history_list_empty_view = (RelativeLayout) LayoutInflater.from(mainView.getContext()).inflate(R.layout.navi_history_empty_view,null);
				ViewGroup p = (ViewGroup) naviMainNewHistroyLv.getParent();
				p.addView(navi_history_list_empty_view);
				naviMainNewHistroyLv.setEmptyView(navi_history_list_empty_view);
				naviHistoryAdapter = new NaviHistoryAdapter(mapActivity);
				naviHistoryAdapter.setHistoryList(mapActivity.favoriteController.read_history());
				naviMainNewHistroyLv.setAdapter(naviHistoryAdapter);
				// History rows are clickable only in this mode; a tap fills the end point through
				// historyOnItemClickListener.
				naviMainNewHistroyLv.setOnItemClickListener(historyOnItemClickListener);
				naviMainNewSv = (BaseScrollView) mainView.findViewById(R.id.navi_main_new_sv);
			}
			// These listeners are shared by both modes; onClick handles each plain id and its _pre
			// twin in the same case.
			naviMainNewBackLayout.setOnClickListener(this);
			naviMainNewStartTv.setOnClickListener(this);
			naviMainNewEndTv.setOnClickListener(this);
			naviMainNewAddIv.setOnClickListener(this);
			naviMainNewExLayout.setOnClickListener(this);
			naviMainNewShowHomeLayout.setOnClickListener(this);
			naviMainNewSetHomeLayout.setOnClickListener(this);
			naviMainNewShowCompanyLayout.setOnClickListener(this);
			naviMainNewSetCompanyLayout.setOnClickListener(this);
			naviMainNewSystemTv.setOnClickListener(this);
			naviMainNewStartPlanTv.setOnClickListener(this);
			naviMainNewRoadTv1.setOnClickListener(this);
			naviMainNewRoadIv1.setOnClickListener(this);
			naviMainNewRoadTv2.setOnClickListener(this);
			naviMainNewRoadIv2.setOnClickListener(this);
			naviMainNewRoadTv3.setOnClickListener(this);
			naviMainNewRoadIv3.setOnClickListener(this);
			naviMainNewEndAddIv.setOnClickListener(this);
			naviMainNewHistroyLvFooter.setOnClickListener(this);
		}
	}
	/**
	 * 设置按钮是否可用状态
	 * @param isLimit
	 */
	public void setDriverRestriction(boolean isLimit){
		// Only presenter mode restyles, since footTv is bound only there.
		if(mapPresenter != null){
			if(isLimit){
				// Restricted: the start, waypoint and end texts get the disabled colour and 0.6
				// alpha. The waypoint and end texts are disabled, while the start text stays
				// enabled.
				naviMainNewStartTv.setTextColor(mapActivity.getResources().getColor(R.color.search_txt_enable));
				naviMainNewRoadTv3.setTextColor(mapActivity.getResources().getColor(R.color.search_txt_enable));
				naviMainNewRoadTv2.setTextColor(mapActivity.getResources().getColor(R.color.search_txt_enable));
				naviMainNewRoadTv1.setTextColor(mapActivity.getResources().getColor(R.color.search_txt_enable));
				naviMainNewEndTv.setTextColor(mapActivity.getResources().getColor(R.color.search_txt_enable));
				naviMainNewStartTv.setAlpha(0.6f);
				naviMainNewRoadTv3.setAlpha(0.6f);
				naviMainNewRoadTv2.setAlpha(0.6f);
				naviMainNewRoadTv1.setAlpha(0.6f);
				naviMainNewEndTv.setAlpha(0.6f);
				naviMainNewEndTv.setEnabled(false);
				naviMainNewRoadTv1.setEnabled(false);
				naviMainNewRoadTv2.setEnabled(false);
				naviMainNewRoadTv3.setEnabled(false);
				
				// The set-home and set-company entries, the add and remove icons, and the end-add
				// icon are disabled and faded to 0.3.
				naviMainNewSetHomeLayout.setAlpha(0.3f);
				naviMainNewSetHomeLayout.setEnabled(false);
				naviMainNewSetCompanyLayout.setAlpha(0.3f);
				naviMainNewSetCompanyLayout.setEnabled(false);
				naviMainNewAddIv.setEnabled(false);
				naviMainNewRoadIv1.setEnabled(false);
				naviMainNewRoadIv2.setEnabled(false);
				naviMainNewRoadIv3.setEnabled(false);
				naviMainNewEndAddIv.setEnabled(false);
				naviMainNewAddIv.setAlpha(0.3f);
				naviMainNewRoadIv1.setAlpha(0.3f);
				naviMainNewRoadIv2.setAlpha(0.3f);
				naviMainNewRoadIv3.setAlpha(0.3f);
				naviMainNewEndAddIv.setAlpha(0.3f);
				// Disabling the footer stops the clear-history action while restricted.
				naviMainNewHistroyLvFooter.setEnabled(false);
				footTv.setTextColor(mapActivity.getResources().getColor(R.color.search_txt_enable));
				footTv.setAlpha(0.6f);
			}else{
				// Unrestricted: each field's colour shows whether its slot holds a point, black
				// when filled and search_history_txt when empty.
				naviMainNewStartTv.setTextColor(mapActivity.getResources().getColor(R.color.black));
				if(mapActivity.naviController.addList[0] == null){
					naviMainNewRoadTv1.setTextColor(mapActivity.getResources().getColor(R.color.search_history_txt));
				}else{
					naviMainNewRoadTv1.setTextColor(mapActivity.getResources().getColor(R.color.black));
				}
				if(mapActivity.naviController.addList[1] == null){
					naviMainNewRoadTv2.setTextColor(mapActivity.getResources().getColor(R.color.search_history_txt));
				}else{
					naviMainNewRoadTv2.setTextColor(mapActivity.getResources().getColor(R.color.black));
				}
				if(mapActivity.naviController.addList[2] == null){
					naviMainNewRoadTv3.setTextColor(mapActivity.getResources().getColor(R.color.search_history_txt));
				}else{
					naviMainNewRoadTv3.setTextColor(mapActivity.getResources().getColor(R.color.black));
				}
				if(mapActivity.naviController.end == null){
					naviMainNewEndTv.setTextColor(mapActivity.getResources().getColor(R.color.search_history_txt));
				}else{
					naviMainNewEndTv.setTextColor(mapActivity.getResources().getColor(R.color.black));
				}
				// Everything faded above is restored to full alpha and enabled.
				naviMainNewStartTv.setAlpha(1.0f);
				naviMainNewRoadTv3.setAlpha(1.0f);
				naviMainNewRoadTv2.setAlpha(1.0f);
				naviMainNewRoadTv1.setAlpha(1.0f);
				naviMainNewEndTv.setAlpha(1.0f);
				naviMainNewEndTv.setEnabled(true);
				naviMainNewRoadTv1.setEnabled(true);
				naviMainNewRoadTv2.setEnabled(true);
				naviMainNewRoadTv3.setEnabled(true);
				
				naviMainNewSetHomeLayout.setAlpha(1.0f);
				naviMainNewSetHomeLayout.setEnabled(true);
				naviMainNewSetCompanyLayout.setAlpha(1.0f);
				naviMainNewSetCompanyLayout.setEnabled(true);
				naviMainNewAddIv.setEnabled(true);
				naviMainNewRoadIv1.setEnabled(true);
				naviMainNewRoadIv2.setEnabled(true);
				naviMainNewRoadIv3.setEnabled(true);
				naviMainNewEndAddIv.setEnabled(true);
				naviMainNewAddIv.setAlpha(1.0f);
				naviMainNewRoadIv1.setAlpha(1.0f);
				naviMainNewRoadIv2.setAlpha(1.0f);
				naviMainNewRoadIv3.setAlpha(1.0f);
				naviMainNewEndAddIv.setAlpha(1.0f);
				naviMainNewHistroyLvFooter.setEnabled(true);
				footTv.setTextColor(mapActivity.getResources().getColor(R.color.search_history_txt));
				footTv.setAlpha(1.0f);
			}
			// The home and company shortcuts are handled separately because their state also
			// depends on whether a place is saved.
			setHomeOrCompanyButtonStatus(isLimit);
		}
		
	}
	/**
	 * 家或公司按钮的可用状态
	 * @param isLimit
	 */
	private void setHomeOrCompanyButtonStatus(boolean isLimit){
		// A shortcut with no saved place is disabled and faded only when restricted. A shortcut
		// with a saved place is always enabled and opaque.
		if(mapActivity.favoriteController != null){
			if(mapActivity.favoriteController.read_home() == null){
				if(isLimit){
					naviMainNewShowHomeLayout.setEnabled(false);
					naviMainNewShowHomeLayout.setAlpha(0.3f);
				}else{
					naviMainNewShowHomeLayout.setEnabled(true);
					naviMainNewShowHomeLayout.setAlpha(1.0f);
				}
			}else {
				naviMainNewShowHomeLayout.setEnabled(true);
				naviMainNewShowHomeLayout.setAlpha(1.0f);
			}
			if(mapActivity.favoriteController.read_company() == null){
				if(isLimit){
					naviMainNewShowCompanyLayout.setEnabled(false);
					naviMainNewShowCompanyLayout.setAlpha(0.3f);
				}else{
					naviMainNewShowCompanyLayout.setEnabled(true);
					naviMainNewShowCompanyLayout.setAlpha(1.0f);
				}
			}else {
				naviMainNewShowCompanyLayout.setEnabled(true);
				naviMainNewShowCompanyLayout.setAlpha(1.0f);
			}
		}
	}
	/**
	 * 恢复hu上次配置
	 */
	public void resetLayoutToHU() {
		// The presenter layout is re-applied only when neither its dialogView nor its toastDialog
		// is showing.
		if(mapPresenter != null && 
				(mapPresenter.dialogView == null||!mapPresenter.dialogView.isShowing()) &&
				(mapPresenter.toastDialog == null || !mapPresenter.toastDialog.isShow())){
			// Calls the presenter's updateLayout with this page's root and true.
			mapPresenter.updateLayout(mainView,true);
		}
	}
	/**
	 * 刷新列表
	 */
	private void refreshList(){
		// Does nothing before initView has created the adapter.
		if(naviHistoryAdapter != null){
			naviHistoryAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * 显示页面
	 */
	public void showView() {
		// Visibility is changed only from GONE, so a root that is INVISIBLE stays invisible.
		if(mainView != null && mainView.getVisibility() == View.GONE){
			mainView.setVisibility(View.VISIBLE);
		}
		if(mapPresenter != null){
			// The arrow states are recomputed first, and then up is forced off. After that, the
			// list is refreshed and the restriction styling and presenter layout are re-applied.
			checkScrollButtonStatus();
			naviMainNewUpIv.setEnabled(false);
			refreshList();
			setDriverRestriction(mapPresenter.isDriverRestriction());
			resetLayoutToHU();
		}
	}
	/**
	 * 隐藏页面
	 */
	public void hideView(){
		// Mirror of showView: only a VISIBLE root is set to GONE.
		if(mainView != null && mainView.getVisibility() == View.VISIBLE){
			mainView.setVisibility(View.GONE);
		}
	}
	/**
	 * 刷新当前页面
	 * @param isResetRoute
	 */
	public void resetView(boolean isResetRoute){
		// true clears the whole route. Start becomes my location if a fix exists, end and all
		// three waypoint slots become null, and the rows collapse back to the single add icon.
		if(isResetRoute){
			// Without a location fix, the start slot and its label are left as they were.
			if(mapActivity.locationPoint != null){
				naviMainNewStartTv.setText(R.string.mylocation);
				// The stored point's name is a fixed literal, while the label uses
				// R.string.mylocation; updateMyLocationPosition later matches on the label text.
				mapActivity.naviController.setStart(new PoiFavorite(mapActivity.locationPoint,"我的位置"));
				if(mapPresenter != null){
					naviMainNewStartTv.setTextColor(mapActivity.getResources().getColor(R.color.black));
				}else{
					naviMainNewStartTv.setTextColor(mapActivity.getResources().getColor(R.color.white));
				}
			}
			// The end label returns to its input prompt in the empty-field colour, in step with
			// end becoming null.
			naviMainNewEndTv.setText(R.string.input_end);
			naviMainNewEndTv.setTextColor(mapActivity.getResources().getColor(R.color.search_history_txt));
			mapActivity.naviController.end = null;
			naviMainNewRoadTv1.setText(R.string.input_add);
			naviMainNewRoadTv1.setTextColor(mapActivity.getResources().getColor(R.color.search_history_txt));
			naviMainNewRoadTv2.setText(R.string.input_add);
			naviMainNewRoadTv2.setTextColor(mapActivity.getResources().getColor(R.color.search_history_txt));
			naviMainNewRoadTv3.setText(R.string.input_add);
			naviMainNewRoadTv3.setTextColor(mapActivity.getResources().getColor(R.color.search_history_txt));
			
			// Slots are cleared together with the rows hidden below, so that isStartNavi and the
			// plan checks find no pending waypoint.
			mapActivity.naviController.addList[0] = null;
			mapActivity.naviController.addList[1] = null;
			mapActivity.naviController.addList[2] = null;
			
			naviMainNewRoadLayout1.setVisibility(View.GONE);
			naviMainNewRoadLayout2.setVisibility(View.GONE);
			naviMainNewRoadLayout3.setVisibility(View.GONE);
			
			// Collapsed look: the add and dot icons are shown and the end-add icon is hidden.
			naviMainNewAddIv.setVisibility(View.VISIBLE);
			naviMainNewDotIv.setVisibility(View.VISIBLE);
			naviMainNewEndAddIv.setVisibility(View.GONE);
			
		}
		
		// Runs for both argument values. Each shortcut caption shows the saved place's name, or
		// the setting prompt when nothing is saved.
		if(mapActivity.favoriteController.read_home() != null){
			naviMainNewShowHomeDisTv.setText(mapActivity.favoriteController.read_home().getName());
		}else{
			naviMainNewShowHomeDisTv.setText(mapActivity.getText(R.string.setting));
		}
		if(mapActivity.favoriteController.read_company() != null){
			naviMainNewShowCompanyDisTv.setText(mapActivity.favoriteController.read_company().getName());
		}else{
			naviMainNewShowCompanyDisTv.setText(mapActivity.getText(R.string.setting));
		}
		// The footer shows whenever read_history() is non-null, even when that list is empty.
		if(mapActivity.favoriteController.read_history() != null){
			naviMainNewHistroyLvFooter.setVisibility(View.VISIBLE);
		}else{
			naviMainNewHistroyLvFooter.setVisibility(View.GONE);
		}
		// Both an immediate and a smooth scroll to the top are requested.
		naviMainNewSv.scrollTo(0, 0);
		naviMainNewSv.smoothScrollTo(0,0);
		// The adapter is refilled from storage on every call, so the list reflects the history as
		// it is stored now.
		naviHistoryAdapter.setHistoryList(mapActivity.favoriteController.read_history());
		naviHistoryAdapter.notifyDataSetChanged();
	}	
	/**
	 * 点击事件监听
	 */
	@Override
	public void onClick(View v) {

		// Each case lists a plain id and its _pre twin, so one handler serves both layouts.
		switch (v.getId()) {
		case R.id.navi_main_new_back_ll:
		case R.id.navi_main_new_back_ll_pre://返回主页面
			goBack();
			break;
		case R.id.navi_main_new_start_plan_tv_pre:
		case R.id.navi_main_new_start_plan_tv://开始规划路线
			// A visible waypoint row whose slot is still null blocks planning. Rows are checked
			// from the third down, and only one toast is shown.
			if(mapActivity.naviController.addList[2] == null && naviMainNewRoadLayout3.getVisibility()== View.VISIBLE){
				showToast(mapActivity.getString(R.string.check_past_point));
			}else if(mapActivity.naviController.addList[1] == null && naviMainNewRoadLayout2.getVisibility()== View.VISIBLE){
				showToast(mapActivity.getString(R.string.check_past_point));
			}else if(mapActivity.naviController.addList[0] == null && naviMainNewRoadLayout1.getVisibility()== View.VISIBLE){
				showToast(mapActivity.getString(R.string.check_past_point));
			}else{
				// Before verification, any field still labelled my location has its slot refreshed
				// to the current location point.
				updateGpsPosition();
				
				// The same validation and planning sequence runs in both modes; only the owner of
				// the progress dialog and view change controller differs.
				if(mapPresenter != null){
					if(verifyStartEndPosSuccess()){
						mapPresenter.progressDialog(mapActivity.getString(R.string.plan_road_wait));
						mapActivity.naviController.route_plan();
						mapPresenter.viewChangeController.setGoRouteSchemeFrom(0);
					}
				}else{
					if(verifyStartEndPosSuccess()){
						mapActivity.progressDialog(mapActivity.getString(R.string.plan_road_wait));
						mapActivity.naviController.route_plan();
						mapActivity.viewChangeController.setGoRouteSchemeFrom(0);
					}
				}
			}
			break;
		case R.id.navi_main_new_start_tv_pre:
		case R.id.navi_main_new_start_tv://设置起点
			goSearch(ROUTE_TYPE_NAVI_START);
			break;
		case R.id.navi_main_new_road_tv1_pre:
		case R.id.navi_main_new_road_tv1://设置第一个途经点
			goSearch(ROUTE_TYPE_NAVI_PASS1);
			break;
		case R.id.navi_main_new_road_iv1_pre:
		case R.id.navi_main_new_road_iv1://移除第一个途经点
			// Removing the first waypoint hides the last visible row and shifts the slots down.
			// Example: rows 1 and 2 shown with addList [A, B, null]; row 2 hides, addList becomes
			// [B, null, null], and resetPastPoint shows B in row 1. When only row 1 was shown, the
			// add and dot icons come back and the end-add icon hides.
			if(naviMainNewRoadLayout3.getVisibility() == View.VISIBLE){
				naviMainNewRoadLayout3.setVisibility(View.GONE);
			}else if(naviMainNewRoadLayout2.getVisibility() == View.VISIBLE){
				naviMainNewRoadLayout2.setVisibility(View.GONE);
			}else if(naviMainNewRoadLayout1.getVisibility() == View.VISIBLE){
				naviMainNewRoadLayout1.setVisibility(View.GONE);
				naviMainNewAddIv.setVisibility(View.VISIBLE);
				naviMainNewDotIv.setVisibility(View.VISIBLE);
				naviMainNewEndAddIv.setVisibility(View.GONE);
			}
			mapActivity.naviController.addList[0] = mapActivity.naviController.addList[1];
			mapActivity.naviController.addList[1] = mapActivity.naviController.addList[2];
			mapActivity.naviController.addList[2] = null;
			resetPastPoint();
			break;
		case R.id.navi_main_new_road_tv2_pre:
		case R.id.navi_main_new_road_tv2://设置第二个途经点
			goSearch(ROUTE_TYPE_NAVI_PASS2);
			break;
		case R.id.navi_main_new_road_iv2_pre:
		case R.id.navi_main_new_road_iv2://移除第二个途经点
			// Removing the second waypoint hides row 3 if it is shown, otherwise row 2, and then
			// moves slot 3 down into slot 2.
			if(naviMainNewRoadLayout3.getVisibility() == View.VISIBLE){
				naviMainNewRoadLayout3.setVisibility(View.GONE);
			}else{
				naviMainNewRoadLayout2.setVisibility(View.GONE);
			}
			mapActivity.naviController.addList[1] = mapActivity.naviController.addList[2];
			mapActivity.naviController.addList[2] = null;
			resetPastPoint();
			break;
		case R.id.navi_main_new_road_tv3_pre:
		case R.id.navi_main_new_road_tv3://设置第三个途经点
			goSearch(ROUTE_TYPE_NAVI_PASS3);
			break;
		case R.id.navi_main_new_road_iv3_pre:
		case R.id.navi_main_new_road_iv3://移除第三个途经点
			// Row 3 is always the last row, so only its slot is cleared and nothing shifts.
			mapActivity.naviController.addList[2] = null;
			naviMainNewRoadLayout3.setVisibility(View.GONE);
			resetPastPoint();
			break;
		case R.id.navi_main_new_end_tv_pre:
		case R.id.navi_main_new_end_tv://搜索终点
			goSearch(ROUTE_TYPE_NAVI_END);
			break;
		case R.id.navi_main_new_end_add_iv_pre:
		case R.id.navi_main_new_end_add_iv://添加新途经点
			// Extra rows appear in order, 2 then 3. With all three rows shown, the max-waypoint
			// toast is shown instead.
			if(naviMainNewRoadLayout2.getVisibility() == View.GONE){
				naviMainNewRoadLayout2.setVisibility(View.VISIBLE);
				checkScrollButtonStatus();
			}else if(naviMainNewRoadLayout3.getVisibility() == View.GONE){
				naviMainNewRoadLayout3.setVisibility(View.VISIBLE);
				checkScrollButtonStatus();
			}else{
				showToast(mapActivity.getString(R.string.max_past_point));
			}
			// The presenter layout is re-applied on every branch, including the toast case.
			resetLayoutToHU();
			break;
		case R.id.navi_main_new_add_iv_pre:
		case R.id.navi_main_new_add_iv://添加途经点
			// Reveals row 1 and swaps the add and dot icons for the end-add icon, which adds rows
			// 2 and 3 from then on.
			naviMainNewRoadLayout1.setVisibility(View.VISIBLE);
			naviMainNewAddIv.setVisibility(View.GONE);
			naviMainNewDotIv.setVisibility(View.GONE);
			naviMainNewEndAddIv.setVisibility(View.VISIBLE);
			checkScrollButtonStatus();
			resetLayoutToHU();
			break;
		case R.id.navi_main_new_ex_ll_pre:
		case R.id.navi_main_new_ex_ll://互换路线的起点和终点
			mapActivity.naviController.exchangeStartEnd(naviMainNewStartTv,naviMainNewEndTv);
			break;
		case R.id.navi_main_new_system_tv_pre:
		case R.id.navi_main_new_system_tv://路线规划类型
			// The route-type dialog comes from the presenter or the activity, depending on mode.
			if(mapPresenter != null){
				mapPresenter.showRouteTypeDialog();
			}else{
				mapActivity.showRouteTypeDialog();
			}
			break;
		case R.id.navi_main_new_show_home_ll:
		case R.id.navi_main_new_show_home_ll_pre: {//家
			// With a saved home, the route end is replaced. Waypoints are cleared, the home is
			// copied into a new PoiFavorite, and setRouteText may start planning at once. Without
			// a saved home, the click is forwarded to the set-home entry.
			Home home = mapActivity.favoriteController.read_home();
			if(home != null){
				clearPastPoint();
				PoiFavorite palse = new PoiFavorite();
				palse.address = home.getAddress();
				Point displayPos = new Point();
				// Display and route positions are built as separate Points, each coordinate cast
				// to int.
				displayPos.x = (int) home.getDisplayPosX();
				displayPos.y = (int) home.getDisplayPosY();
				palse.displayPos = displayPos;
				palse.poiId = home.getId();
				palse.name = home.getName();
				Point pos = new Point();
				pos.x = (int) home.getPosX();
				pos.y = (int) home.getPosY();
				palse.pos = pos;
				mapActivity.naviController.setEnd(palse);
				setRouteText(ROUTE_TYPE_NAVI_END,palse.name);
				mapActivity.viewChangeController.setGoNaviFrom(0);
			}else{
				// performClick runs the set-home case of this same switch.
				naviMainNewSetHomeLayout.performClick();
			}
			break;
		}
		case R.id.navi_main_new_set_home_ll_pre:
		case R.id.navi_main_new_set_home_ll://设置家
			// setQuickType is 0 here and 1 in the set-company case before viewChange(20) opens the
			// search page; setGoSearchFrom gets 3 for both.
			if(mapPresenter != null){
				mapPresenter.viewChangeController.setGoSearchFrom(3);
				mapActivity.setQuickType = 0;
				// In presenter mode the search page's list, arrows and layout are reset after the
				// switch.
				mapPresenter.viewChange(20);
				if(mapPresenter.searchMainView != null){
					mapPresenter.searchMainView.setListDefaultPosition();
					mapPresenter.searchMainView.updateUpDownButtonStatus();
					mapPresenter.searchMainView.resetLayoutToHU();
				}
			}else{
				mapActivity.viewChangeController.setGoSearchFrom(3);
				mapActivity.setQuickType = 0;
				mapActivity.viewChange(20);
			}
			break;
		case R.id.navi_main_new_show_company_ll:
		case R.id.navi_main_new_show_company_ll_pre: {//公司
			// Same flow as the home case, using the saved company and the set-company entry as
			// fallback.
			Company company = mapActivity.favoriteController.read_company();
			if(company != null){
				clearPastPoint();
				PoiFavorite palse = new PoiFavorite();
				palse.address = company.getAddress();
				Point displayPos = new Point();
				displayPos.x = (int) company.getDisplayPosX();
				displayPos.y = (int) company.getDisplayPosY();
				palse.displayPos = displayPos;
				palse.poiId = company.getId();
				palse.name = company.getName();
				Point pos = new Point();
				pos.x = (int) company.getPosX();
				pos.y = (int) company.getPosY();
				palse.pos = pos;
				mapActivity.naviController.setEnd(palse);
				setRouteText(ROUTE_TYPE_NAVI_END,palse.name);
				mapActivity.viewChangeController.setGoNaviFrom(0);
			}else{
				naviMainNewSetCompanyLayout.performClick();
			}
			break;
		}
		case R.id.navi_main_new_set_company_ll:
		case R.id.navi_main_new_set_company_ll_pre://设置公司
			if(mapPresenter != null){
				mapPresenter.viewChangeController.setGoSearchFrom(3);
				mapActivity.setQuickType = 1;
				mapPresenter.viewChange(20);
				if(mapPresenter.searchMainView != null){
					mapPresenter.searchMainView.setListDefaultPosition();
					mapPresenter.searchMainView.updateUpDownButtonStatus();
					mapPresenter.searchMainView.resetLayoutToHU();
				}
			}else{
				mapActivity.viewChangeController.setGoSearchFrom(3);
				mapActivity.setQuickType = 1;
				mapActivity.viewChange(20);
			}
			break;
		// Clearing history deletes the stored entries, empties the adapter and hides the footer.
		// The arrows are then recomputed because their rules depend on the adapter count.
		case R.id.navi_main_new_histroy_lv_footer_pre:
		case R.id.navi_main_new_histroy_lv_footer:
			mapActivity.favoriteController.deleteAllHistroty();
			naviHistoryAdapter.setHistoryList(null);
			naviHistoryAdapter.notifyDataSetChanged();
			naviMainNewHistroyLvFooter.setVisibility(View.GONE);
			checkScrollButtonStatus();
			resetLayoutToHU();
			break;
		// The arrows scroll by a fixed 356 in either direction, calling setFirstIdle(true) before
		// each scroll.
		case R.id.navi_main_new_up_iv_pre://向上滚动
			naviMainNewSv.setFirstIdle(true);
			naviMainNewSv.smoothScrollBy(0,-356);
			break;
		case R.id.navi_main_new_down_iv_pre://向下滚动
			naviMainNewSv.setFirstIdle(true);
			naviMainNewSv.smoothScrollBy(0,356);
			break;
		}
	}
	/**
	 * 验证按钮是否可以用状态
	 */
	public void checkScrollButtonStatus(){
		// Runs only in presenter mode and only once the page is bound; otherwise the arrows keep
		// their current state.
		if(mapPresenter != null && naviMainNewSv != null && naviMainNewUpIv != null && naviHistoryAdapter != null && naviMainNewRoadLayout3 != null){
			naviMainNewUpIv.setEnabled(!naviMainNewSv.isTop());
			// The arrow states are derived from the visible waypoint rows and the history count,
			// not from measured content.
			int count = naviHistoryAdapter.getCount();
			boolean istop = naviMainNewSv.isTop();
			boolean isBottom = false;
			// The page counts as at the top, with up disabled, when content is short. Examples are
			// row 2 shown with no history, row 1 shown with one entry, or no waypoint rows with up
			// to two entries.
			if(((naviMainNewRoadLayout2.getVisibility() == View.VISIBLE && count == 0)||
					(naviMainNewRoadLayout1.getVisibility() == View.VISIBLE && count == 1) || 
					(naviMainNewRoadLayout1.getVisibility() == View.GONE && count <= 2))){
				istop = true;
			}
			// isBottom true enables the down arrow. That happens when row 3 is shown, row 2 with
			// any history, row 1 with two or more entries, or three entries alone. Example: row 1
			// shown with count 1 gives istop true and isBottom false, so both arrows end up
			// disabled.
			if(naviMainNewRoadLayout3.getVisibility() == View.VISIBLE||
					(naviMainNewRoadLayout2.getVisibility() == View.VISIBLE && count > 0)||
					(naviMainNewRoadLayout1.getVisibility() == View.VISIBLE && count >= 2)||
					count >= 3){
				isBottom = true;
			}
				naviMainNewUpIv.setEnabled(istop?false:true);
			naviMainNewDownIv.setEnabled(isBottom);
		}
	}
	/**
	 * 校验起点和终点是否正确
	 * @return
	 */
	private boolean verifyStartEndPosSuccess() {
		//判断是否可以导航
		boolean verifySucc = false;
		// Start and end must be set. When they are less than 50 apart by NaviCoreUtil.distance, a
		// first waypoint is also required, and its displayPos must be at least 50 from the start.
		// Every other case passes. Each failure shows one toast and returns false.
		if (mapActivity.naviController.start == null) {
			showToast(R.string.err_start);
		} else if (mapActivity.naviController.end == null) {
			showToast(R.string.err_end);
		} else if (NaviCoreUtil.distance(mapActivity.naviController.start.pos,
				mapActivity.naviController.end.pos) < 50) {
			if (mapActivity.naviController.addList[0] == null) {
				showToast(R.string.err_input);
			}else if (NaviCoreUtil.distance(mapActivity.naviController.start.pos,
					mapActivity.naviController.addList[0].displayPos) < 50) {
				showToast(R.string.err_input);
			}else {
				verifySucc = true;
			}
		}else {
			verifySucc = true;
		}
		return verifySucc;
	}
	/**
	 * 显示toast
	 * @param msgId
	 */
	private void showToast(int msgId){
		// Message by resource id: the presenter's toast dialog or the activity's toast, depending
		// on mode.
		if(mapPresenter != null){
			mapPresenter.showToastDialog(mapActivity.getString(msgId),true);
		}else{
			mapActivity.showToast(msgId);
		}
	}
	/**
	 * 更新GPS位置
	 */
	private void updateGpsPosition() {
		// All five fields are checked, but only a slot that is already set and whose label reads
		// my location is refreshed.
		updateMyLocationPosition(naviMainNewStartTv,ROUTE_TYPE_NAVI_START);
		updateMyLocationPosition(naviMainNewEndTv,ROUTE_TYPE_NAVI_END);
		updateMyLocationPosition(naviMainNewRoadTv1,ROUTE_TYPE_NAVI_PASS1);
		updateMyLocationPosition(naviMainNewRoadTv2,ROUTE_TYPE_NAVI_PASS2);
		updateMyLocationPosition(naviMainNewRoadTv3,ROUTE_TYPE_NAVI_PASS3);

	}

	/**
	 * 更新我的位置
	 * @param tv
	 * @param routeType
	 */
	private void updateMyLocationPosition(TextView tv,int routeType) {
		// Returns early for a null view or any label other than the my-location text; the label is
		// trimmed before comparing.
		if (mapActivity.naviController != null) {
			String myLocationTxt = mapActivity.getString(R.string.mylocation);
			if (tv == null || !myLocationTxt.equals(tv.getText().toString().trim())) {
				return;
			}
			// A new point is built from mapActivity.locationPoint at call time, so the current
			// position replaces the one stored when the field was filled.
			PoiFavorite currentLocaiton = new PoiFavorite(
					mapActivity.locationPoint,
					myLocationTxt);
			switch (routeType) {

			case ROUTE_TYPE_NAVI_START:
				// A null slot stays null; this step only refreshes existing points and never
				// creates one.
				if (mapActivity.naviController.start != null) {
					mapActivity.naviController.setStart(currentLocaiton);
				}
				break;
			case ROUTE_TYPE_NAVI_END:
				if (mapActivity.naviController.end != null) {
					mapActivity.naviController.setEnd(currentLocaiton);
				}
				break;
			case ROUTE_TYPE_NAVI_PASS1:
				if (mapActivity.naviController.addList[0] != null) {
					mapActivity.naviController.addList[0] = currentLocaiton;
				}
				break;
			case ROUTE_TYPE_NAVI_PASS2:
				if (mapActivity.naviController.addList[1] != null) {
					mapActivity.naviController.addList[1] = currentLocaiton;
				}
				break;
			case ROUTE_TYPE_NAVI_PASS3:
				if (mapActivity.naviController.addList[2] != null) {
					mapActivity.naviController.addList[2] = currentLocaiton;
				}
				break;
			default:
				break;
			}
		}
	}
	/**
	 * 显示搜索页面
	 * @param type
	 */
	public void goSearch(int type) {
		// The slot type is written before switching to the search page, view 20. setGoSearchFrom
		// gets 2 here, versus 3 from the home and company setup cases.
		mapActivity.naviController.routePointSetType = type;
		if(mapPresenter != null){
			mapPresenter.viewChange(20);
			if(mapPresenter.searchMainView != null){
				mapPresenter.searchMainView.setListDefaultPosition();
				mapPresenter.searchMainView.updateUpDownButtonStatus();
				mapPresenter.searchMainView.resetLayoutToHU();
			}
			mapPresenter.viewChangeController.setGoSearchFrom(2);
		}else{
			mapActivity.viewChange(20);
			mapActivity.viewChangeController.setGoSearchFrom(2);
		}
	}
	/**
	 * 设置地点名称
	 * @param routePointSetType
	 * @param name
	 */
	public void setRouteText(int routePointSetType, String name) {
		// Presenter mode shows a filled field in black, plain mode in white.
		switch (routePointSetType) {
		case ROUTE_TYPE_NAVI_START:
			naviMainNewStartTv.setText(name);
			if(mapPresenter != null){
				naviMainNewStartTv.setTextColor(mapActivity.getResources().getColor(R.color.black));
			}else{
				naviMainNewStartTv.setTextColor(mapActivity.getResources().getColor(R.color.white));
			}
			break;
		case ROUTE_TYPE_NAVI_END:
			naviMainNewEndTv.setText(name);
			if(mapPresenter != null){
				naviMainNewEndTv.setTextColor(mapActivity.getResources().getColor(R.color.black));
			}else{
				naviMainNewEndTv.setTextColor(mapActivity.getResources().getColor(R.color.white));
			}
			break;
		case ROUTE_TYPE_NAVI_PASS1:
			naviMainNewRoadTv1.setText(name);
			if(mapPresenter != null){
				naviMainNewRoadTv1.setTextColor(mapActivity.getResources().getColor(R.color.black));
			}else{
				naviMainNewRoadTv1.setTextColor(mapActivity.getResources().getColor(R.color.white));
			}
			break;
		case ROUTE_TYPE_NAVI_PASS2:
			naviMainNewRoadTv2.setText(name);
			if(mapPresenter != null){
				naviMainNewRoadTv2.setTextColor(mapActivity.getResources().getColor(R.color.black));
			}else{
				naviMainNewRoadTv2.setTextColor(mapActivity.getResources().getColor(R.color.white));
			}
			break;
		case ROUTE_TYPE_NAVI_PASS3:
			naviMainNewRoadTv3.setText(name);
			if(mapPresenter != null){
				naviMainNewRoadTv3.setTextColor(mapActivity.getResources().getColor(R.color.black));
			}else{
				naviMainNewRoadTv3.setTextColor(mapActivity.getResources().getColor(R.color.white));
			}
			break;
		}
		// Filling a field can trigger planning directly. Once isStartNavi holds, the plan button's
		// click runs, together with all its validation.
		if(isStartNavi()){
			naviMainNewStartPlanTv.performClick();
		}
	}
	/**
	 * 是否开始导航
	 * @return
	 */
	public boolean isStartNavi(){
		// True when start and end are set and every visible waypoint row has its slot filled;
		// hidden rows are ignored. Example: start and end set, row 1 shown with addList[0] null
		// gives false.
		if (mapActivity.naviController.start != null
				&& mapActivity.naviController.end != null
				&& (naviMainNewRoadLayout1.getVisibility() != View.VISIBLE || mapActivity.naviController.addList[0] != null)
				&& (naviMainNewRoadLayout2.getVisibility() != View.VISIBLE || mapActivity.naviController.addList[1] != null)
				&& (naviMainNewRoadLayout3.getVisibility() != View.VISIBLE || mapActivity.naviController.addList[2] != null)) {
			return true;
		}
		return false;
	}
	
	/**
	 * 显示第一个途经点并设置其名称
	 * @param name
	 */
	public void setPassPoint1(String name){
		// Shows the first waypoint row with a given name. The text is always white, unlike
		// setRouteText, which picks the colour by mode.
		naviMainNewRoadLayout1.setVisibility(View.VISIBLE);
		naviMainNewAddIv.setVisibility(View.GONE);
		naviMainNewDotIv.setVisibility(View.GONE);
		naviMainNewEndAddIv.setVisibility(View.VISIBLE);
		naviMainNewRoadTv1.setText(name);
		naviMainNewRoadTv1.setTextColor(mapActivity.getResources().getColor(R.color.white));
	}
	/**
	 * 返回
	 */
	public void goBack() {
		// Returns to the bare map and sets pageStauts to 0 on the presenter or the activity.
		if (mapPresenter != null) {
			mapPresenter.hideAllViewExceptMapView();
			mapPresenter.resetMainMap();
			mapPresenter.pageStauts = 0;
		} else {
			mapActivity.hideAllViewExceptMapView();
			mapActivity.resetMainMap();
			mapActivity.pageStauts = 0;
		}
	}
	/**
	 * 显示toast
	 * @param msg
	 */
	public void showToast(String msg){
		// String variant of showToast, with the same split by mode as the resource-id variant.
		if(mapPresenter != null){
			mapPresenter.showToastDialog(msg,true);
		}else{
			mapActivity.showToast(msg);
		}
	}
	/**
	 * 历史记录监听
	 */
	private AdapterView.OnItemClickListener historyOnItemClickListener = new AdapterView.OnItemClickListener() {

		// Bound only in plain mode. A tap clears waypoints, copies the history entry into a new
		// end point, and may start planning through setRouteText.
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			clearPastPoint();
			PoiFavorite palse = new PoiFavorite();
			palse.address = naviHistoryAdapter.getHistoryList().get(position).getAddress();
			palse.name = naviHistoryAdapter.getHistoryList().get(position).getName();
			// One Point instance is used for both pos and displayPos.
			Point poiPoint2 = new Point(naviHistoryAdapter.getHistoryList().get(position).getPosX(), naviHistoryAdapter.getHistoryList().get(position).getPosY());
			palse.pos = poiPoint2;
			palse.displayPos = poiPoint2;
			mapActivity.naviController.setEnd(palse);
			setRouteText(ROUTE_TYPE_NAVI_END, palse.name);
			mapActivity.viewChangeController.setGoNaviFrom(0);
		}
	};

	/**
	 * 重置途经点
	 */
	public void resetPastPoint(){
		// Refreshes each waypoint label from its slot. Empty slots get the prompt in srch_gray
		// (presenter) or search_history_txt (plain); filled slots get their name in black or
		// white. Row visibility is not touched, so callers hide rows themselves.
		if(mapActivity.naviController.addList[2] == null){
			naviMainNewRoadTv3.setText(R.string.input_add);
			if(mapPresenter != null){
				naviMainNewRoadTv3.setTextColor(mapActivity.getResources().getColor(R.color.srch_gray));
			}else{
				naviMainNewRoadTv3.setTextColor(mapActivity.getResources().getColor(R.color.search_history_txt));
			}
		}else{
			naviMainNewRoadTv3.setText(mapActivity.naviController.addList[2].name);
			if(mapPresenter != null){
				naviMainNewRoadTv3.setTextColor(mapActivity.getResources().getColor(R.color.black));
			}else{
				naviMainNewRoadTv3.setTextColor(mapActivity.getResources().getColor(R.color.white));
			}
		}
		if(mapActivity.naviController.addList[1] == null){
			naviMainNewRoadTv2.setText(R.string.input_add);
			if(mapPresenter != null){
				naviMainNewRoadTv2.setTextColor(mapActivity.getResources().getColor(R.color.srch_gray));
			}else{
				naviMainNewRoadTv2.setTextColor(mapActivity.getResources().getColor(R.color.search_history_txt));
			}
		}else{
			naviMainNewRoadTv2.setText(mapActivity.naviController.addList[1].name);
			if(mapPresenter != null){
				naviMainNewRoadTv2.setTextColor(mapActivity.getResources().getColor(R.color.black));
			}else{
				naviMainNewRoadTv2.setTextColor(mapActivity.getResources().getColor(R.color.white));
			}
		}
		if(mapActivity.naviController.addList[0] == null){
			naviMainNewRoadTv1.setText(R.string.input_add);
			if(mapPresenter != null){
				naviMainNewRoadTv1.setTextColor(mapActivity.getResources().getColor(R.color.srch_gray));
			}else{
				naviMainNewRoadTv1.setTextColor(mapActivity.getResources().getColor(R.color.search_history_txt));
			}
		}else{
			naviMainNewRoadTv1.setText(mapActivity.naviController.addList[0].name);
			if(mapPresenter != null){
				naviMainNewRoadTv1.setTextColor(mapActivity.getResources().getColor(R.color.black));
			}else{
				naviMainNewRoadTv1.setTextColor(mapActivity.getResources().getColor(R.color.white));
			}
		}
		// Label changes may change which arrows apply, and the presenter layout is re-applied
		// afterwards.
		checkScrollButtonStatus();
		resetLayoutToHU();
	}
	/**
	 * 清除途经点
	 */
	public void clearPastPoint(){
		// Unlike resetPastPoint, this always uses search_history_txt, whatever the mode, and it
		// also collapses every row.
		naviMainNewRoadTv1.setText(R.string.input_add);
		naviMainNewRoadTv1.setTextColor(mapActivity.getResources().getColor(R.color.search_history_txt));
		naviMainNewRoadTv2.setText(R.string.input_add);
		naviMainNewRoadTv2.setTextColor(mapActivity.getResources().getColor(R.color.search_history_txt));
		naviMainNewRoadTv3.setText(R.string.input_add);
		naviMainNewRoadTv3.setTextColor(mapActivity.getResources().getColor(R.color.search_history_txt));
		
		// Slots and rows are cleared together, so that the plan checks and isStartNavi see no
		// pending waypoint.
		mapActivity.naviController.addList[0] = null;
		mapActivity.naviController.addList[1] = null;
		mapActivity.naviController.addList[2] = null;
		
		naviMainNewRoadLayout1.setVisibility(View.GONE);
		naviMainNewRoadLayout2.setVisibility(View.GONE);
		naviMainNewRoadLayout3.setVisibility(View.GONE);
		
		// Restores the collapsed look: the add and dot icons are shown and the end-add icon is
		// hidden.
		naviMainNewAddIv.setVisibility(View.VISIBLE);
		naviMainNewDotIv.setVisibility(View.VISIBLE);
		naviMainNewEndAddIv.setVisibility(View.GONE);
	}
	
}
