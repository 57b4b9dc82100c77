/*
 * Drives a settings panel on a map screen. It binds widgets from a supplied layout, sends taps and
 * switch toggles to the activity's setting controller, and shows or hides the panel. There are two
 * sets of widget ids: initView uses the "_pre" ids when a map presenter is present and the plain
 * ids otherwise. onClick then sends each id family to the presenter or to the activity. Binding
 * happens once per isInited cycle, which both the constructor and setMapPresenter reset, so
 * initView must run before showView, initMapStatus or setDriverRestriction use the widgets.
 */
package com.qualatra.uie.map.view.page;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualatra.uie.R;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.map.ui.MapPresenter;
import com.qualatra.uie.map.view.SwitchView;

/**
 * The view acts as its own click listener for every bound tappable row, so onClick has to handle
 * ids from both id sets.
 */
public class NewSettingView implements View.OnClickListener{
	private LinearLayout mainView;
	private MapActivity mapActivity;
	private MapPresenter mapPresenter;
	
	
	private LinearLayout settingDayNightModeLl;
	private ImageView settingDayNightModeIv;
	private TextView settingDayNightModeTv;
	private TextView settingNorthModeTv;
	private TextView settingReportModeTv;
	private SwitchView settingMapTmcSv;
	private SwitchView settingMapSvSv;
	
	private ImageView settingMyFavoriteIv;
	private TextView settingMyFavoriteTv;
	private RelativeLayout settingMyFavoriteRl;
	
	private RelativeLayout settingAboutRl;
	
	private RelativeLayout settingDownloadRl;
	private LinearLayout returnSettingLl;

	public NewSettingView(MapActivity mapActivity,MapPresenter mapPresenter,LinearLayout mainView) {
		this.mapActivity=mapActivity;
		this.mapPresenter=mapPresenter;
		this.mainView=mainView;
		setInited(false);
	}
	
	/**
	 * Guards initView so the findViewById lookups and listener registration run once per cycle;
	 * false means the widget fields may be unbound or bound to the other id set.
	 */
	private boolean isInited=false;

	public void setInited(boolean isInited) {
		this.isInited=isInited;
	}
	/**
	 * 切换地图
	 */
	public void setMapPresenter(MapPresenter mapPresenter) {
		// Clearing the flag forces the next initView to bind again, because whether a presenter is
		// set decides which id set is looked up.
		this.mapPresenter = mapPresenter;
		setInited(false);
	}
	public void initView(){
		// Does nothing when mainView is null or the widgets are already bound; the flag is set
		// before binding, so repeated calls return straight away.
		if (mainView != null && !isInited) {
			setInited(true);
			// With a presenter, no about row is looked up, and only this branch binds the favorite
			// text and icon that setDriverRestriction later changes.
			if (mapPresenter != null) {
				returnSettingLl =(LinearLayout) mainView.findViewById(R.id.return_setting_ll_pre);
				settingDayNightModeLl =(LinearLayout) mainView.findViewById(R.id.setting_day_night_mode_ll_pre);
				settingDayNightModeIv =(ImageView) mainView.findViewById(R.id.setting_day_night_mode_iv_pre);
				settingDayNightModeTv =(TextView) mainView.findViewById(R.id.setting_day_night_mode_tv_pre);
				settingNorthModeTv =(TextView) mainView.findViewById(R.id.setting_north_mode_tv_pre);
				settingReportModeTv =(TextView) mainView.findViewById(R.id.setting_report_mode_tv_pre);
				settingMapTmcSv =(SwitchView) mainView.findViewById(R.id.setting_map_tmc_sv_pre);
				settingMapSvSv =(SwitchView) mainView.findViewById(R.id.setting_map_sv_sv_pre);
				settingMyFavoriteRl =(RelativeLayout) mainView.findViewById(R.id.setting_my_favorite_rl_pre);
				settingMyFavoriteTv =(TextView) mainView.findViewById(R.id.setting_my_favorite_tv_pre);
				settingMyFavoriteIv =(ImageView) mainView.findViewById(R.id.setting_my_favorite_iv_pre);
				settingDownloadRl =(RelativeLayout) mainView.findViewById(R.id.setting_download_rl_pre);
			}else{
				returnSettingLl =(LinearLayout) mainView.findViewById(R.id.return_setting_ll);
				settingDayNightModeLl =(LinearLayout) mainView.findViewById(R.id.setting_day_night_mode_ll);
				settingDayNightModeIv =(ImageView) mainView.findViewById(R.id.setting_day_night_mode_iv);
				settingDayNightModeTv =(TextView) mainView.findViewById(R.id.setting_day_night_mode_tv);
				settingNorthModeTv =(TextView) mainView.findViewById(R.id.setting_north_mode_tv);
				settingReportModeTv =(TextView) mainView.findViewById(R.id.setting_report_mode_tv);
				settingMapTmcSv =(SwitchView) mainView.findViewById(R.id.setting_map_tmc_sv);
				settingMapSvSv =(SwitchView) mainView.findViewById(R.id.setting_map_sv_sv);
				settingMyFavoriteRl =(RelativeLayout) mainView.findViewById(R.id.setting_my_favorite_rl);
				settingAboutRl =(RelativeLayout) mainView.findViewById(R.id.setting_about_rl);
				settingDownloadRl =(RelativeLayout) mainView.findViewById(R.id.setting_download_rl);
				settingAboutRl.setOnClickListener(this);
			}
			// Each toggle is saved at once through settingMapTmc or settingMapSvVisibility, and
			// the switch itself is passed along to the controller.
			settingMapTmcSv.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
				@Override
				public void toggleToOn(SwitchView v) {
					settingMapTmc(true);
				}
				
				@Override
				public void toggleToOff(SwitchView v) {
					settingMapTmc(false);
				}
			});
			settingMapSvSv.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
				@Override
				public void toggleToOn(SwitchView v) {
					settingMapSvVisibility(true);
				}

				@Override
				public void toggleToOff(SwitchView v) {
					settingMapSvVisibility(false);
				}
			});
			returnSettingLl.setOnClickListener(this);
			settingDayNightModeLl.setOnClickListener(this);
			settingNorthModeTv.setOnClickListener(this);
			settingReportModeTv.setOnClickListener(this);
			settingMyFavoriteRl.setOnClickListener(this);
			settingDownloadRl.setOnClickListener(this);
		}
	}
	/**
	 * Acts only when a presenter is set, which matches the initView branch that bound the favorite
	 * text and icon. true disables the favorite row and dims its icon to 0.3 alpha; false enables
	 * the row and restores full alpha and the black text colour.
	 */
	public void setDriverRestriction(boolean driverRestriction) {
		if(mapPresenter!=null){
			if(driverRestriction){
				settingMyFavoriteRl.setEnabled(false);
				settingMyFavoriteTv.setTextColor(mapActivity.getResources().getColor(R.color.search_txt_enable));
				settingMyFavoriteIv.setAlpha(0.3f);
			}else{
				settingMyFavoriteRl.setEnabled(true);
				settingMyFavoriteTv.setTextColor(mapActivity.getResources().getColor(R.color.black_txt));
				settingMyFavoriteIv.setAlpha(1f);
			}
		}
	}
	/**
	 * 统一添加UMA标签，调整内部控件布局
	 * @param layoutFlash 是否清除原有的uma
	 */
	public void resetLayoutToHU(boolean layoutFlash){
		if (mapPresenter != null) {
			// Only the return row is registered with true; every other row passes false. The whole
			// panel is then laid out again, with layoutFlash passed through.
			mapPresenter.addUMAView(true, returnSettingLl);
			mapPresenter.addUMAView(false, settingMyFavoriteRl);
			mapPresenter.addUMAView(false, settingDayNightModeLl);
			mapPresenter.addUMAView(false,  settingNorthModeTv);
			mapPresenter.addUMAView(false,  settingReportModeTv);
			mapPresenter.addUMAView(false,  settingMapTmcSv);
			mapPresenter.addUMAView(false,  settingMapSvSv);
			mapPresenter.clearUpdateLayout(mainView,true,layoutFlash);
		}
	}

	public void resetView(boolean isResetRoute) {
	}

	/**
	 * Stored setting states are loaded into the widgets only on the change from GONE to VISIBLE,
	 * so a panel that is already visible is not re-initialised. Driver restriction and the UMA
	 * layout are refreshed on every call, and true asks for the old UMA to be cleared.
	 */
	public void showView() {
		if (mainView != null && mainView.getVisibility() == View.GONE) {
			mainView.setVisibility(View.VISIBLE);
			initMapStatus();
		}
		if (mapPresenter != null) {
			setDriverRestriction(mapPresenter.isDriverRestriction());
		}
		resetLayoutToHU(true);
	}

	public void hideView() {
		if (mainView != null && mainView.getVisibility() == View.VISIBLE) {
			mainView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Saving is handed to the activity's setting controller together with the switch. This is
	 * reached from the switch listener, not from onClick.
	 */
	public void settingMapTmc(boolean isChecked) {
		mapActivity.settingController.saveSettingMapTmc(isChecked, settingMapTmcSv, true);
	}
	/**
	 * 保存是否显示卫星地图图层，保存卫星地图View
	 * @param isChecked
	 */
	public void settingMapSvVisibility(boolean isChecked){
		mapActivity.settingController.saveSettingMapSvVisibility(isChecked, settingMapSvSv, true);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Plain ids act on the activity; the matching "_pre" cases further down send the same
		// actions to the presenter. Day/night, north and report modes share one handler for both
		// id sets.
		case R.id.return_setting_ll:
			mapActivity.hideAllViewExceptMapView();
			mapActivity.resetMainMap();
			break;
		case R.id.setting_day_night_mode_ll:case R.id.setting_day_night_mode_ll_pre:
			changeDayNightMode();
			break;
		case R.id.setting_north_mode_tv:
		case R.id.setting_north_mode_tv_pre:
			changeNorthMode();
			break;
		case R.id.setting_report_mode_tv:
		case R.id.setting_report_mode_tv_pre:
			changeNaviReportMode();
			break;
		case R.id.setting_my_favorite_rl:
			// Sets the history-and-favorites source to 1 and makes the favorite entries erasable
			// before switching to view 26, so that view opens with these settings already in
			// place.
			mapActivity.viewChangeController.setGoHistoryAndFavFrom(1);
			mapActivity.favoriteView.setErasable(true);
			mapActivity.viewChange(26);
			break;
		case R.id.setting_about_rl:
			mapActivity.viewChange(38);
			break;
		case R.id.setting_download_rl:
			mapActivity.viewChange(37);
			break;
			
		case R.id.return_setting_ll_pre:
			mapPresenter.hideAllViewExceptMapView();
			mapPresenter.resetMainMap();
			break;
		case R.id.setting_my_favorite_rl_pre:
			mapPresenter.viewChangeController.setGoHistoryAndFavFrom(1);
			mapPresenter.favoriteView.setErasable(true);
			mapPresenter.viewChange(26);
			break;
		case R.id.setting_download_rl_pre:
			mapPresenter.viewChange(37);
			break;
		}
	}
	public void changeDayNightMode(){
		// Cycles the stored mode 0 -> 1 -> 2 -> 0, and any other stored value falls back to 0.
		// Example: stored 2 leads to saving 0 together with the icon and text widgets.
		int dayNightMode = 0;
		switch (mapActivity.settingController.getDayNightMode()) {
		case 0:
			dayNightMode = 1;
			break;
		case 1:
			dayNightMode = 2;
			break;
		case 2:
			dayNightMode = 0;
			break;
		}
		mapActivity.settingController.saveSettingDayNightMode(dayNightMode, settingDayNightModeIv, settingDayNightModeTv, true, false);
	}
	public void changeNorthMode(){
		// Toggles between 0 and 1; a stored value outside these becomes 0.
		int north2DMode = 0;
		switch (mapActivity.settingController.getNorth2DMode()) {
		case 0:
			north2DMode = 1;
			break;
		case 1:
			north2DMode = 0;
			break;
		}
		mapActivity.settingController.saveSettingNorthMode(north2DMode, settingNorthModeTv, true);
	}
	public void changeNaviReportMode(){
		// Uses the same three-step cycle as the day/night mode. Example: stored 1 saves 2, and
		// stored 2 wraps to 0.
		int naviReportMode = 0;
		switch (mapActivity.settingController.getNaviReportMode()) {
		case 0:
			naviReportMode = 1;
			break;
		case 1:
			naviReportMode = 2;
			break;
		case 2:
			naviReportMode = 0;
			break;
		}
		mapActivity.settingController.saveSettingNaviReportMode(naviReportMode, settingReportModeTv, true, false);
	}
	/**
	 * Skipped when the activity has no setting controller. Otherwise each widget is refreshed from
	 * its stored value, which relies on initView having already bound the widget fields.
	 */
	public void initMapStatus(){
		if(mapActivity.settingController!=null){
			mapActivity.settingController.initSettingDayNightMode(mapActivity.settingController.getDayNightMode(), settingDayNightModeIv, settingDayNightModeTv, false);
			mapActivity.settingController.initSettingNorthMode(mapActivity.settingController.getNorth2DMode(), settingNorthModeTv);
			mapActivity.settingController.initSettingNaviReportMode(mapActivity.settingController.getNaviReportMode(), settingReportModeTv, false);
			mapActivity.settingController.initSettingMapTmc(mapActivity.settingController.getMapTmc(), settingMapTmcSv);
			mapActivity.settingController.initSettingMapSvVisibility(mapActivity.settingController.getMapSvVisibility(), settingMapSvSv);
		}
	}
	/**
	 * Reuses the return row's click, so back takes the same path through onClick as a tap on it.
	 * Nothing happens before initView has bound that row.
	 */
	public void onBackPressed(){
		if(returnSettingLl!=null){
			returnSettingLl.performClick();
		}
	}
}
