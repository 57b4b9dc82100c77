/*
 * Hosts two panels in one container, a notice panel for the message types and a route-type panel.
 * showView creates the needed panel on first use, hides the other one if it is showing, then
 * configures and shows the requested one. The other methods forward hide, reset, query and timer
 * calls to the panels and skip any panel not yet created.
 */
package com.qualatra.uie.map.view.preseter;

import android.view.View;
import android.widget.RelativeLayout;

import com.qualatra.uie.R;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.map.ui.MapPresenter;
import com.qualatra.uie.tools.log.LogUtils;

public class FunctionView {

	/**
	 * Types 1 to 5, 9 and 10 go to the notice panel; 8 goes to the route-type panel; 6 and 7
	 * create nothing and show nothing.
	 */
	public static final int NOTICE_DELETE_FAVORITE = 1;
	public static final int NOTICE_UNINSTALL_MUSIC = 2;
	public static final int NOTICE_MUSIC_CONNECT = 3;
	public static final int NOTICE_MUSIC_DISCONNECT = 4;
	public static final int NOTICE_MUSIC_RECONNECT = 5;
	
	public static final int NOTICE_NAVI_ADDR_SELECT=6;
	public static final int NOTICE_POSITON_SELECT=7;
	
	public static final int NOTICE_ROUTE_TYPE=8;
	
	public static final int EXIT_NAVI=9;
	public static final int EXIT_NAVI_REROUTE_FAIL=10;
	private static final String TAG = MapPresenter.class.getSimpleName();

	private MapActivity mapActivity;
	private MapPresenter mapPresenter;
	private RelativeLayout mainView;
	private NoticeView noticeView;
	private RouteTypeView routeTypeView;
	private RelativeLayout route_type_rl,notice_rl;

	public FunctionView(MapActivity mapActivity, MapPresenter mapPresenter,
			RelativeLayout mainview) {
		this.mapActivity = mapActivity;
		this.mapPresenter = mapPresenter;
		this.mainView = mainview;
	}

	/**
	 * Each panel is built once, keyed on its container field being null, and reused afterwards.
	 */
	private void initView(int viewType) {
		if (mainView == null)
			return;
		if(NOTICE_NAVI_ADDR_SELECT!= viewType && NOTICE_POSITON_SELECT != viewType){
			if (NOTICE_ROUTE_TYPE == viewType ) {
				if(noticeView!=null&&noticeView.isShow()){
					noticeView.hideView();
				}
				if (route_type_rl == null) {
					route_type_rl = (RelativeLayout)mainView.findViewById(R.id.route_type_rl);
					routeTypeView = new RouteTypeView(mapActivity,mapPresenter,route_type_rl);
					routeTypeView.initView();
				}
			}else {
				if(routeTypeView!=null&&routeTypeView.isShow()){
					routeTypeView.hideView();
				}
				if (notice_rl == null) {
					notice_rl = (RelativeLayout)mainView.findViewById(R.id.notice_rl);
					noticeView = new NoticeView(mapActivity,mapPresenter,notice_rl);
					noticeView.initView();
				}
			}
		}
		

		LogUtils.d(TAG, " initView viewType " + viewType);
	}
	
	/**
	 * Only sets both containers GONE, without the panels' own hideView; hideViewToHU calls those,
	 * and goCancel on the notice panel.
	 */
	public void hideView(){
		if(route_type_rl!=null){
			route_type_rl.setVisibility(View.GONE);
		}
		if(notice_rl != null){
			notice_rl.setVisibility(View.GONE);
		}
	}
	
	public void hideViewToHU(){
		if(routeTypeView != null && routeTypeView.isShow()){
			routeTypeView.hideView();
		}
		if(noticeView != null && noticeView.isShow()){
			noticeView.hideView();
			noticeView.goCancel();
		}
	}
	
	public void hideNoticeView(){
		if(noticeView != null && noticeView.isShow()){
			noticeView.hideNoticeView();
		}
	}
	
	/**
	 * Resets at most one panel, preferring the route-type panel when both are shown.
	 */
	public void resetLayoutToHU(){
		if(routeTypeView != null && routeTypeView.isShow()){
			routeTypeView.resetLayoutToHU(false);
		}else if(noticeView != null && noticeView.isShow()){
			noticeView.resetLayoutToHU();
		}
	}
	
	public boolean isDownTimerNoticeShow(){
		if(noticeView!=null){
			return noticeView.isShowDownTimer();
		}
		return false;
	}
	
	public boolean isNoticeShow(){
		if(noticeView!=null){
			return noticeView.isShow();
		}
		return false;  
	}

	public boolean isShow() {
		boolean routeTypeStatus=false;
		boolean noticeStatus=false;
		if(routeTypeView!=null){
			routeTypeStatus= routeTypeView.isShow();
		}
		if(noticeView!=null){
			noticeStatus=noticeView.isShow();
		}
		return routeTypeStatus||noticeStatus;
	}

	/**
	 * parasType is only logged here; the notice panel receives viewType through setType before
	 * showing.
	 */
	public void showView(int viewType, int parasType) {
		LogUtils.d(TAG, " showView " + viewType + " parasType " + parasType);
		initView(viewType);
		switch (viewType) {
		case NOTICE_DELETE_FAVORITE:
		case NOTICE_UNINSTALL_MUSIC:
		case NOTICE_MUSIC_CONNECT:
		case NOTICE_MUSIC_DISCONNECT:
		case NOTICE_MUSIC_RECONNECT:
		case EXIT_NAVI:
		case EXIT_NAVI_REROUTE_FAIL:
			noticeView.setType(viewType);
			noticeView.showView();
			break;
		case NOTICE_ROUTE_TYPE:
			routeTypeView.initData();
			routeTypeView.showView();
			break;
		
		default:
			break;
		}
	}
	
	/**
	 * Does nothing until a notice panel exists.
	 */
	public void startDownTime(){
		if(noticeView != null){
			noticeView.startDRDownTime();
		}
	}
	public void cancelDownTimer(){
		if(noticeView != null){
			noticeView.cancelDownTimer();
		}
	}
	
}
