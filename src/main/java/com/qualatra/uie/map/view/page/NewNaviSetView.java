/*
 * Binds a compact variant of the navigation quick-settings panel: north mode and report mode are
 * plain text views that step to the next stored value on every tap, while two switches save their
 * on/off state directly. Every user action here also restarts a countdown on a naving view, found
 * through the presenter or the activity. The expected order is constructor, optional
 * setMapPresenter, then initView, which picks the "_pre" widget ids when a presenter is already
 * set and the plain ids otherwise.
 */
package com.qualatra.uie.map.view.page;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualatra.uie.R;
import com.qualatra.uie.map.controller.SettingController;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.map.ui.MapPresenter;
import com.qualatra.uie.map.view.SwitchView;

public class NewNaviSetView implements View.OnClickListener {

	private LinearLayout mainView;
	
	private MapActivity mapActivity;
	
	/**模式设置成组控制*/
	private TextView settingNorthModeTv;
	/**
	 * Each text view shows its setting's current value and advances it when clicked.
	 */
	private TextView settingReportModeTv;
	
	private SwitchView svSetMapTmc;
	private SwitchView svSetMapSv;
	
	private SettingController settingController;

	private MapPresenter mapPresenter;
	
	public NewNaviSetView(MapActivity mapActivity , LinearLayout mainView){
		this.mapActivity = mapActivity;
		this.mainView = mainView ;
		this.settingController = mapActivity.settingController ;
	}
	
	public void setMapPresenter(MapPresenter mapPresenter){
		this.mapPresenter = mapPresenter ;
	}

	
	public void initView(LinearLayout mainView) {
		this.mainView = mainView ;
		initView();		
	}
	
	public void initView(){
		if(mainView != null ){
			//模式设置布局初始化
			if(mapPresenter != null ){
				this.settingNorthModeTv= (TextView) mainView.findViewById(R.id.fast_setting_north_mode_tv_pre);
				this.settingReportModeTv= (TextView) mainView.findViewById(R.id.fast_setting_report_mode_tv_pre);
				
				this.svSetMapTmc = (SwitchView)mainView.findViewById(R.id.fast_setting_map_tmc_sv_pre);
				this.svSetMapSv = (SwitchView)mainView.findViewById(R.id.fast_setting_map_sv_sv_pre);
			}else{
				this.settingNorthModeTv= (TextView) mainView.findViewById(R.id.fast_setting_north_mode_tv);
				this.settingReportModeTv= (TextView) mainView.findViewById(R.id.fast_setting_report_mode_tv);
				
				this.svSetMapTmc = (SwitchView)mainView.findViewById(R.id.fast_setting_map_tmc_sv);
				this.svSetMapSv = (SwitchView)mainView.findViewById(R.id.fast_setting_map_sv_sv);
			}
			
			// Both taps go to onClick, which dispatches on the view id.
			settingNorthModeTv.setOnClickListener(this);
			settingReportModeTv.setOnClickListener(this);
			
	     	// Stored values are applied before the switch listeners exist, so the initial state
	     	// does not trigger saves or timer restarts.
	     	initStatus();
	     	svSetMapTmc.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
				
				@Override
				public void toggleToOn(SwitchView view) {
					settingMapTmc(true);
					// Saving first and then restarting the countdown keeps the panel from timing
					// out while the user is still changing settings.
					resetStartHideSetDownTimer();
				}
				
				@Override
				public void toggleToOff(SwitchView view) {
					settingMapTmc(false);
					resetStartHideSetDownTimer();
				}
			});
			
			svSetMapSv.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
				
				@Override
				public void toggleToOn(SwitchView view) {
					settingMapSvVisibility(true);
					resetStartHideSetDownTimer();
				}
				
				@Override
				public void toggleToOff(SwitchView view) {
					settingMapSvVisibility(false);
					resetStartHideSetDownTimer();
				}
			});
		}
	}
	
	public void resetLayoutToHU(){
		if(mapPresenter != null) {
			mapPresenter.addUMAView(false, settingNorthModeTv);
			mapPresenter.addUMAView(false, settingReportModeTv);
			
			mapPresenter.addUMAView(false, svSetMapTmc);
			mapPresenter.addUMAView(false, svSetMapSv);
			mapPresenter.addUpdateLayout(mainView);
		}
	}
	
	public void hideView() {
		if(mainView != null && mainView.getVisibility() == View.VISIBLE) {
			mainView.setVisibility(View.GONE);
		}
		
	}
	
	public void showView() {
		if(mainView != null && mainView.getVisibility() == View.GONE) {
			mainView.setVisibility(View.VISIBLE);
		}		
	}
	public boolean isShow(){
		return (mainView != null && mainView.getVisibility()==View.VISIBLE) ;
	}

	/**
	 * 初始化状态
	 */
	public void initStatus() {
		// Needs the text views and switches that initView looked up; until then these are null.
		settingController.initSettingNaviReportMode(settingController.getNaviReportMode(), settingReportModeTv,true);
		settingController.initSettingNorthMode(settingController.getNorth2DMode(), settingNorthModeTv);
		settingController.initSettingMapTmc(settingController.getMapTmc(),svSetMapTmc);
		mapActivity.settingController.initSettingMapSvVisibility(mapActivity.settingController.getMapSvVisibility(),svSetMapSv);

	}

	/**
	 * 设置是否显示交通信息
	 * @param value
	 */
	private void settingMapTmc(boolean value) {
		settingController.saveSettingMapTmc(value, svSetMapTmc,true);
	}

	public void settingMapSvVisibility(boolean flag){
		settingController.saveSettingMapSvVisibility(flag, svSetMapSv,true);
	}
	
	/**
	 * 变更地图方向
	 */
	public void changeNorthMode() {
		// Toggles the stored value: 0 (north up) becomes 1 and 1 (2D) becomes 0; any other stored
		// value is replaced by 0.
		int savedValue = 0;
		switch (mapActivity.settingController.getNorth2DMode()) {
		case 0: //正北上
			savedValue = 1;
			break;
		case 1: // 2D 行驶
			savedValue = 0;
			break;
		}
		mapActivity.settingController.saveSettingNorthMode(savedValue,settingNorthModeTv,true);
	}

	/**
	 * 变更导航简报模式
	 */
	public void changeNaviReportMode() {
        // Cycles the report mode 0 → 1 → 2 → 0; for example, stored 2 is saved as 0, and an
        // unknown value also becomes 0.
        int naviReportMode = mapActivity.settingController.getNaviReportMode();
        int savedValue = 0;
        switch (naviReportMode) {
            case 0: savedValue = 1; break;
            case 1: savedValue = 2; break;
            case 2: savedValue = 0; break;
        }
        mapActivity.settingController.saveSettingNaviReportMode(savedValue, settingReportModeTv, true, false);
	}
	
	/** 重置定时检查，页面处于打开状态时，重置定时检测 */
	public void resetStartHideSetDownTimer() {
		if(mapPresenter != null && mapPresenter.navingView != null) {
			mapPresenter.navingView.startDownTimer();
		}else if(mapActivity.navingView != null) {
			mapActivity.navingView.startDownTimer();
		}
	}

	@Override
	public void onClick(View v) {
		// Ids from both layouts are matched, so taps work whichever id set initView bound; any
		// other view id is ignored.
		switch (v.getId()) {
		case R.id.fast_setting_north_mode_tv:
		case R.id.fast_setting_north_mode_tv_pre:
			changeNorthMode();
			resetStartHideSetDownTimer();
			break;
		case R.id.fast_setting_report_mode_tv:
		case R.id.fast_setting_report_mode_tv_pre:
			changeNaviReportMode();
			resetStartHideSetDownTimer();
			break;

		default:
			break;
		}
	}
}
