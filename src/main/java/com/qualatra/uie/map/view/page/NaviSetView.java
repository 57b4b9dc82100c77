/*
 * Binds the navigation quick-settings panel: it looks up three radio groups (day/night mode,
 * report mode, north mode) and two switches inside a root layout, shows the values the
 * SettingController has stored, then sends each user change back to the controller's save methods.
 * Which widget ids are looked up depends on whether a MapPresenter was set before initView runs,
 * and the setting methods accept ids from either set. The expected order is constructor, optional
 * setMapPresenter, then initView; initStatus and the setting methods use fields that only initView
 * fills.
 */
package com.qualatra.uie.map.view.page;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.qualatra.uie.R;
import com.qualatra.uie.map.controller.SettingController;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.map.ui.MapPresenter;
import com.qualatra.uie.map.view.SwitchView;

public class NaviSetView implements View.OnClickListener {

	/**
	 * Root layout that every widget lookup searches; initView(LinearLayout) can replace it, and
	 * while it is null initView binds nothing and the show/hide methods do nothing.
	 */
	private LinearLayout mainView;
	
	private MapActivity mapActivity;
	
	/**模式设置成组控制*/
	private RadioGroup rgSetDayNightMode;/*设置昼夜模式成组控制*/
	private RadioGroup rgSetNaviReportMode;/*设置简报模式成组控制*/
	private RadioGroup rgSetNorthMode;/*北方向控制*/

	private RadioButton rbSetDayMode;/*设置昼模式*/
	private RadioButton rbSetNightMode;/*设置夜模式*/
	private RadioButton rbSetAutoMode;/*设置自动模式*/
	private RadioButton rbSetConciseMode;/*设置精简模式*/
	private RadioButton rbSetStandardMode;/*设置标准模式*/
	private RadioButton rbSetSafeMode;/*设置安全模式*/
	private RadioButton rbSetNorMode;/*北向上*/
	private RadioButton rbSet2dMode;/*2D行驶*/
	
	private SwitchView svSetMapTmc;
	private SwitchView svSetMapSv;
	
	/**
	 * Taken from the activity once at construction; it both supplies the stored values shown by
	 * initStatus and persists every change made here.
	 */
	private SettingController settingController;

	/**
	 * When non-null at initView time it selects the "_pre" widget ids, and it is also required for
	 * resetLayoutToHU to do anything.
	 */
	private MapPresenter mapPresenter;
	
	public NaviSetView(MapActivity mapActivity , LinearLayout mainView){
		this.mapActivity = mapActivity;
		this.mainView = mainView ;
		this.settingController = mapActivity.settingController ;
	}
	
	/**
	 * Has to come before initView to affect which id set is looked up; setting it later only
	 * enables resetLayoutToHU.
	 */
	public void setMapPresenter(MapPresenter mapPresenter){
		this.mapPresenter = mapPresenter ;
	}
	
	/**
	 * Swaps in a new root layout and rebinds all widget fields and listeners against it.
	 */
	public void initView(LinearLayout mainView) {
		this.mainView = mainView ;
		initView();		
	}
	
	public void initView(){
		// With no root layout the widget fields keep their previous values, possibly null.
		if(mainView != null ){
			//模式设置布局初始化
			if(mapPresenter != null ){
				this.rgSetDayNightMode= (RadioGroup) mainView.findViewById(R.id.fast_setting_day_night_mode_rg_pre);
				this.rbSetDayMode= (RadioButton) mainView.findViewById(R.id.fast_setting_day_mode_rb_pre);
				this.rbSetNightMode= (RadioButton) mainView.findViewById(R.id.fast_setting_night_mode_rb_pre);
				this.rbSetAutoMode= (RadioButton) mainView.findViewById(R.id.fast_setting_auto_mode_rb_pre);
				
				this.rgSetNaviReportMode = (RadioGroup) mainView.findViewById(R.id.fast_setting_report_mode_rg_pre);
				this.rbSetConciseMode = (RadioButton) mainView.findViewById(R.id.fast_setting_report_concise_rb_pre);
				this.rbSetStandardMode = (RadioButton) mainView.findViewById(R.id.fast_setting_report_standard_rb_pre);
				this.rbSetSafeMode = (RadioButton) mainView.findViewById(R.id.fast_setting_report_safe_rb_pre);
				
				this.rgSetNorthMode = (RadioGroup) mainView.findViewById(R.id.fast_setting_north_mode_rg_pre);
				this.rbSetNorMode = (RadioButton) mainView.findViewById(R.id.fast_setting_due_north_rb_pre);
				this.rbSet2dMode = (RadioButton) mainView.findViewById(R.id.fast_setting_2d_rb_pre);
				
				this.svSetMapTmc = (SwitchView)mainView.findViewById(R.id.fast_setting_map_tmc_sv_pre);
				this.svSetMapSv = (SwitchView)mainView.findViewById(R.id.fast_setting_map_sv_sv_pre);
			}else{
				this.rgSetDayNightMode= (RadioGroup) mainView.findViewById(R.id.fast_setting_day_night_mode_rg);
				this.rbSetDayMode= (RadioButton) mainView.findViewById(R.id.fast_setting_day_mode_rb);
				this.rbSetNightMode= (RadioButton) mainView.findViewById(R.id.fast_setting_night_mode_rb);
				this.rbSetAutoMode= (RadioButton) mainView.findViewById(R.id.fast_setting_auto_mode_rb);
				
				this.rgSetNaviReportMode = (RadioGroup) mainView.findViewById(R.id.fast_setting_report_mode_rg);
				this.rbSetConciseMode = (RadioButton) mainView.findViewById(R.id.fast_setting_report_concise_rb);
				this.rbSetStandardMode = (RadioButton) mainView.findViewById(R.id.fast_setting_report_standard_rb);
				this.rbSetSafeMode = (RadioButton) mainView.findViewById(R.id.fast_setting_report_safe_rb);
				
				this.rgSetNorthMode = (RadioGroup) mainView.findViewById(R.id.fast_setting_north_mode_rg);
				this.rbSetNorMode = (RadioButton) mainView.findViewById(R.id.fast_setting_due_north_rb);
				this.rbSet2dMode = (RadioButton) mainView.findViewById(R.id.fast_setting_2d_rb);
				this.svSetMapTmc = (SwitchView)mainView.findViewById(R.id.fast_setting_map_tmc_sv);
				this.svSetMapSv = (SwitchView)mainView.findViewById(R.id.fast_setting_map_sv_sv);
			}
			
			rbSetDayMode.setOnClickListener(this);
			rbSetNightMode.setOnClickListener(this);
			rbSetAutoMode.setOnClickListener(this);
			
			rbSetConciseMode.setOnClickListener(this);
			rbSetStandardMode.setOnClickListener(this);
			rbSetSafeMode.setOnClickListener(this);
			
			rbSetNorMode.setOnClickListener(this);
			rbSet2dMode.setOnClickListener(this);
	     	
	     	// Stored values are applied before any change listener is attached, so whatever the
	     	// init calls check on the widgets cannot trigger a save.
	     	initStatus();
	     	// The group reports the id of the newly checked button, which the setting method maps
	     	// to a stored value.
	     	rgSetDayNightMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					settingDayNightMode(checkedId);
				}
			});
			rgSetNaviReportMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					settingNaviReportMode(checkedId);
				}
			});
			rgSetNorthMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					settingNorthMode(checkedId);
				}
			});
			// Each switch passes its new on/off state straight to the matching save method.
			svSetMapTmc.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
				
				@Override
				public void toggleToOn(SwitchView view) {
					settingMapTmc(true);
				}
				
				@Override
				public void toggleToOff(SwitchView view) {
					settingMapTmc(false);
				}
			});
			
			svSetMapSv.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
				
				@Override
				public void toggleToOn(SwitchView view) {
					settingMapSvVisibility(true);
				}
				
				@Override
				public void toggleToOff(SwitchView view) {
					settingMapSvVisibility(false);
				}
			});
		}
	}
	
	/**
	 * Hands every bound widget, and then the root layout, to the presenter with a false flag;
	 * without a presenter nothing is registered.
	 */
	public void resetLayoutToHU(){
		if(mapPresenter != null) {
			mapPresenter.addUMAView(false, rbSetDayMode);
			mapPresenter.addUMAView(false, rbSetNightMode);
			mapPresenter.addUMAView(false, rbSetAutoMode);
			
			mapPresenter.addUMAView(false, rbSetConciseMode);
			mapPresenter.addUMAView(false, rbSetStandardMode);
			mapPresenter.addUMAView(false, rbSetSafeMode);
			
			mapPresenter.addUMAView(false, rbSetNorMode);
			mapPresenter.addUMAView(false, rbSet2dMode);
			
			mapPresenter.addUMAView(false, svSetMapTmc);
			mapPresenter.addUMAView(false, svSetMapSv);
			mapPresenter.addUpdateLayout(mainView);
		}
	}
	
	/**
	 * Only a VISIBLE panel is hidden, and showView below only reopens a GONE one, so an INVISIBLE
	 * panel is left as it is by both.
	 */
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
	/**
	 * True only for a non-null, VISIBLE root; INVISIBLE or GONE returns false.
	 */
	public boolean isShow(){
		return (mainView != null && mainView.getVisibility()==View.VISIBLE) ;
	}

	/**
	 * 初始化状态
	 */
	public void initStatus() {
		// Each call passes the controller's current stored value together with the widgets that
		// display it, so it relies on initView's lookups having run first.
		settingController.initSettingDayNightMode(settingController.getDayNightMode(),rbSetDayMode, rbSetNightMode, rbSetAutoMode, true);
		settingController.initSettingNaviReportMode(settingController.getNaviReportMode(),rbSetConciseMode, rbSetStandardMode, rbSetSafeMode, true);
		settingController.initSettingNorthMode(settingController.getNorth2DMode(), rbSetNorMode, rbSet2dMode);
		settingController.initSettingMapTmc(settingController.getMapTmc(),svSetMapTmc);
		// Reads through the activity's controller field instead of the cached one; both are the
		// same object unless the activity replaced it after construction.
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
	 * 设置地图方向
	 * @param value
	 */
	public void settingNorthMode(int value) {
		// Both id sets map to the same values: north up gives 0 and 2D gives 1; any other id, such
		// as -1 when a RadioGroup's selection is cleared, keeps the default 0.
		int savedValue = 0;
		switch (value) {
		case R.id.fast_setting_due_north_rb: //正北上
		case R.id.fast_setting_due_north_rb_pre:
			savedValue = 0;
			break;
		case R.id.fast_setting_2d_rb: // 2D 行驶
		case R.id.fast_setting_2d_rb_pre:
			savedValue = 1;
			break;
		}
		// Both buttons are passed along so the controller can update them to match the saved
		// value.
		settingController.saveSettingNorthMode(savedValue, rbSetNorMode,rbSet2dMode,true);
	}

	/**
	 * 设置昼夜模式
	 * @param value
	 */
	public void settingDayNightMode(int value) {
		// Example: checking the night button in either layout yields its id, which maps to 1; auto
		// gives 2, day gives 0, and an unrecognised id falls back to 0.
		int savedValue = 0;
		switch (value) {
		case R.id.fast_setting_day_mode_rb:	// 昼间模式
		case R.id.fast_setting_day_mode_rb_pre:
			savedValue = 0;
			break;
		case R.id.fast_setting_night_mode_rb: // 夜间模式
		case R.id.fast_setting_night_mode_rb_pre:
			savedValue = 1;
			break;
		case R.id.fast_setting_auto_mode_rb: // 自动切换
		case R.id.fast_setting_auto_mode_rb_pre:
			savedValue = 2;
			break;
		}
		settingController.saveSettingDayNightMode(savedValue, rbSetDayMode, rbSetNightMode, rbSetAutoMode,true,true);
	}


	/**
	 * 设置导航简报模式
	 * @param value
	 */
	public void settingNaviReportMode(int value) {
		// Concise maps to 0, standard to 1 and safe to 2 for ids from either layout; any other id
		// is saved as 0.
		int savedValue = 0;
		switch (value) {
		case R.id.fast_setting_report_concise_rb: // 精简模式
		case R.id.fast_setting_report_concise_rb_pre:
			savedValue = 0;
			break;
		case R.id.fast_setting_report_standard_rb: // 标准模式
		case R.id.fast_setting_report_standard_rb_pre:
			savedValue = 1;
			break;
		case R.id.fast_setting_report_safe_rb: // 安全特殊路段
		case R.id.fast_setting_report_safe_rb_pre:
			savedValue = 2;
			break;
		}
		settingController.saveSettingNaviReportMode(savedValue, rbSetConciseMode, rbSetStandardMode, rbSetSafeMode,true,true);
	}

	@Override
	public void onClick(View v) {
	}
	
	
}
