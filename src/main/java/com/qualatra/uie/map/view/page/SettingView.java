/*
 * Drives the settings page. It binds one of two layout id sets depending on whether a MapPresenter
 * is given, loads stored values into its radio groups and switches when shown, and saves each user
 * change through the activity's setting controller. Radio group changes are translated from
 * checked view ids into mode numbers before saving, while switch toggles pass their boolean
 * directly. Clicks on return, favorites and offline download go to the activity for plain ids and
 * to the presenter for "_pre" ids. initView must run before showView, since initMapStatus and the
 * listeners read the views it assigns.
 */
package com.qualatra.uie.map.view.page;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.qualatra.uie.R;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.map.ui.MapPresenter;
import com.qualatra.uie.map.view.SwitchView;

public class SettingView implements View.OnClickListener {

	private MapActivity mapActivity;
	private MapPresenter mapPresenter;
	private LinearLayout mainView;
	/**
	 * Ensures initView binds widgets and attaches listeners only once; the constructor sets it to
	 * false.
	 */
	private boolean isInited = false;

	private LinearLayout return_setting_ll;
	private RadioGroup setting_day_night_mode_rg;
	private RadioGroup setting_report_mode_rg;
	private RadioGroup setting_north_mode_rg;
	private RadioButton setting_day_mode_rb;
	private RadioButton setting_night_mode_rb;
	private RadioButton setting_auto_mode_rb;
	private RadioButton setting_report_concise_rb;
	private RadioButton setting_report_standard_rb;
	private RadioButton setting_report_safe_rb;
	private RadioButton setting_due_north_rb;
	private RadioButton setting_2d_rb;
	private SwitchView setting_map_tmc_sv;
	private SwitchView setting_map_sv_sv;
	private RelativeLayout setting_my_favorite_rl;
	private RelativeLayout setting_download_rl;

	public SettingView(MapActivity mapActivity,
			MapPresenter mapPresenter, LinearLayout mainView) {
		this.mapActivity = mapActivity;
		this.mapPresenter = mapPresenter;
		this.mainView = mainView;
		setInited(false);
	}

	public void setInited(boolean isInited) {
		this.isInited = isInited;
	}

	public void initView() {
		// Returns early without a root view or after a previous binding; the flag is set before
		// the lookups, so a repeated call never rebinds.
		if (mainView == null || isInited) {
			return;
		}

		setInited(true);

		// No presenter selects the plain ids and a presenter selects the "_pre" ids; both branches
		// fill the same fields, so the rest of the class works with either.
		if (mapPresenter == null) {
			return_setting_ll = (LinearLayout) mainView
					.findViewById(R.id.return_setting_ll);

			setting_day_night_mode_rg = (RadioGroup) mainView
					.findViewById(R.id.setting_day_night_mode_rg);
			setting_north_mode_rg = (RadioGroup) mainView
					.findViewById(R.id.setting_north_mode_rg);

			setting_day_mode_rb = (RadioButton) mainView
					.findViewById(R.id.setting_day_mode_rb);
			setting_night_mode_rb = (RadioButton) mainView
					.findViewById(R.id.setting_night_mode_rb);
			setting_auto_mode_rb = (RadioButton) mainView
					.findViewById(R.id.setting_auto_mode_rb);
			setting_report_mode_rg = (RadioGroup) mainView
					.findViewById(R.id.setting_report_mode_rg);
			setting_report_concise_rb = (RadioButton) mainView
					.findViewById(R.id.setting_report_concise_rb);
			setting_report_standard_rb = (RadioButton) mainView
					.findViewById(R.id.setting_report_standard_rb);
			setting_report_safe_rb = (RadioButton) mainView
					.findViewById(R.id.setting_report_safe_rb);
			setting_due_north_rb = (RadioButton) mainView
					.findViewById(R.id.setting_due_north_rb);
			setting_2d_rb = (RadioButton) mainView
					.findViewById(R.id.setting_2d_rb);
			setting_map_tmc_sv = (SwitchView) mainView
					.findViewById(R.id.setting_map_tmc_sv);
			setting_map_sv_sv = (SwitchView) mainView
					.findViewById(R.id.setting_map_sv_sv);
			setting_my_favorite_rl = (RelativeLayout) mainView
					.findViewById(R.id.setting_my_favorite_rl);
			setting_download_rl = (RelativeLayout) mainView
					.findViewById(R.id.setting_download_rl);
		} else {
			return_setting_ll = (LinearLayout) mainView
					.findViewById(R.id.return_setting_ll_pre);

			setting_day_night_mode_rg = (RadioGroup) mainView
					.findViewById(R.id.setting_day_night_mode_rg_pre);
			setting_north_mode_rg = (RadioGroup) mainView
					.findViewById(R.id.setting_north_mode_rg_pre);

			setting_day_mode_rb = (RadioButton) mainView
					.findViewById(R.id.setting_day_mode_rb_pre);
			setting_night_mode_rb = (RadioButton) mainView
					.findViewById(R.id.setting_night_mode_rb_pre);
			setting_auto_mode_rb = (RadioButton) mainView
					.findViewById(R.id.setting_auto_mode_rb_pre);
			setting_report_mode_rg = (RadioGroup) mainView
					.findViewById(R.id.setting_report_mode_rg_pre);
			setting_report_concise_rb = (RadioButton) mainView
					.findViewById(R.id.setting_report_concise_rb_pre);
			setting_report_standard_rb = (RadioButton) mainView
					.findViewById(R.id.setting_report_standard_rb_pre);
			setting_report_safe_rb = (RadioButton) mainView
					.findViewById(R.id.setting_report_safe_rb_pre);
			setting_due_north_rb = (RadioButton) mainView
					.findViewById(R.id.setting_due_north_rb_pre);
			setting_2d_rb = (RadioButton) mainView
					.findViewById(R.id.setting_2d_rb_pre);
			setting_map_tmc_sv = (SwitchView) mainView
					.findViewById(R.id.setting_map_tmc_sv_pre);
			setting_map_sv_sv = (SwitchView) mainView
					.findViewById(R.id.setting_map_sv_sv_pre);
			setting_my_favorite_rl = (RelativeLayout) mainView
					.findViewById(R.id.setting_my_favorite_rl_pre);
			setting_download_rl = (RelativeLayout) mainView
					.findViewById(R.id.setting_download_rl_pre);
		}

		// Each group listener forwards the new checked id to a mapping method, so both id sets
		// reach the same save code.
		setting_day_night_mode_rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				settingDayNightMode(checkedId);
			}
		});
		setting_report_mode_rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				settingNaviReportMode(checkedId);
			}
		});
		setting_north_mode_rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				settingNorthMode(checkedId);
			}
		});
		// Switches report on and off separately; both callbacks go to one method with the new
		// state as a boolean.
		setting_map_tmc_sv.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {

			@Override
			public void toggleToOn(SwitchView view) {
				settingMapTmc(true);
			}

			@Override
			public void toggleToOff(SwitchView view) {
				settingMapTmc(false);
			}
		});
		setting_map_sv_sv.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {

			@Override
			public void toggleToOn(SwitchView view) {
				settingMapSvVisibility(true);
			}

			@Override
			public void toggleToOff(SwitchView view) {
				settingMapSvVisibility(false);
			}
		});

		// Only these three rows use the click handler; the radio groups and switches save through
		// their own listeners.
		return_setting_ll.setOnClickListener(this);
		setting_my_favorite_rl.setOnClickListener(this);
		setting_download_rl.setOnClickListener(this);
	}

	public void resetLayoutToHU() {
		if (mapPresenter != null) {
			// Registers the page's interactive views with the presenter, the return row with true
			// and all others with false, then asks it to clear and update the layout of the page
			// root; without a presenter nothing happens.
			mapPresenter.addUMAView(true, return_setting_ll);
			mapPresenter.addUMAView(false, setting_my_favorite_rl);
			mapPresenter.addUMAView(false, setting_day_mode_rb);// 白天模式，黑夜模式，自动模式
			mapPresenter.addUMAView(false, setting_night_mode_rb);
			mapPresenter.addUMAView(false, setting_auto_mode_rb);
			mapPresenter.addUMAView(false, setting_report_concise_rb);// 播报模式,精简，标准，安全
			mapPresenter.addUMAView(false, setting_report_standard_rb);
			mapPresenter.addUMAView(false, setting_report_safe_rb);
			mapPresenter.addUMAView(false, setting_2d_rb);// 2D正北
			mapPresenter.addUMAView(false, setting_due_north_rb);
			mapPresenter.addUMAView(false, setting_map_tmc_sv);// 地图TMC
			mapPresenter.addUMAView(false, setting_map_sv_sv);

			mapPresenter.clearUpdateLayout(mainView);
		}
	}

	public void showView() {
		if (null != mainView) {
			// Every show reloads the stored settings into the widgets, so the page reflects values
			// changed elsewhere since it was last visible.
			mainView.setVisibility(View.VISIBLE);
			initMapStatus();
		}

		// Runs even when there is no root view; it does nothing unless a presenter is set.
		resetLayoutToHU();
	}

	public void hideView() {
		if (null != mainView) {
			mainView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.return_setting_ll:// 返回
			// Return from the plain layout goes to the activity and the "_pre" return below goes
			// to the presenter; both hide every view but the map and reset the main map.
			mapActivity.hideAllViewExceptMapView();
			mapActivity.resetMainMap();
			break;
		case R.id.setting_my_favorite_rl: {// 我的收藏
			// The origin is set to 1 and deletion is enabled on the favorites view before
			// switching, so the favorites page opens from settings in erasable mode.
			mapActivity.viewChangeController.setGoHistoryAndFavFrom(1);
			mapActivity.favoriteView.setErasable(true);
			mapActivity.viewChange(26);
			break;
		}
		case R.id.setting_download_rl: {// 离线地图下载
			mapActivity.viewChange(37);
			break;
		}
		case R.id.return_setting_ll_pre:// 返回
			mapPresenter.hideAllViewExceptMapView();
			mapPresenter.resetMainMap();
			break;
		case R.id.setting_my_favorite_rl_pre: {// 我的收藏
			mapPresenter.viewChangeController.setGoHistoryAndFavFrom(1);
			mapPresenter.favoriteView.setErasable(true);
			mapPresenter.viewChange(26);
			break;
		}
		case R.id.setting_download_rl_pre: {// 离线地图下载
			mapPresenter.viewChange(37);
			break;
		}
		}
	}

	public void initMapStatus() {
		// Reads each stored value from the activity's setting controller and hands it, with the
		// matching widgets, back to the same controller to apply; the presenter variant uses the
		// activity's controller as well.
		mapActivity.settingController.initSettingDayNightMode(
				mapActivity.settingController.getDayNightMode(),
				setting_day_mode_rb, setting_night_mode_rb, setting_auto_mode_rb);
		mapActivity.settingController.initSettingNaviReportMode(
				mapActivity.settingController.getNaviReportMode(),
				setting_report_concise_rb, setting_report_standard_rb,
				setting_report_safe_rb);
		mapActivity.settingController.initSettingNorthMode(
				mapActivity.settingController.getNorth2DMode(),
				setting_due_north_rb, setting_2d_rb);
		mapActivity.settingController.initSettingMapTmc(
				mapActivity.settingController.getMapTmc(), setting_map_tmc_sv);
		mapActivity.settingController.initSettingMapSvVisibility(
				mapActivity.settingController.getMapSvVisibility(), setting_map_sv_sv);
	}

	public void settingMapTmc(boolean isEnable) {
		// The third argument is passed as true in every save call of this class.
		mapActivity.settingController.saveSettingMapTmc(isEnable,
				setting_map_tmc_sv, true);
	}

	public void settingMapSvVisibility(boolean isVisible) {
		mapActivity.settingController.saveSettingMapSvVisibility(isVisible,
				setting_map_sv_sv, true);
	}

	public void settingDayNightMode(int checkedId) {
		// Starts at 0, so an unmatched id, such as -1 when the group is cleared, saves mode 0, the
		// same as day.
		int mode = 0;

		// Both id sets map to the same numbers: day 0, night 1, auto 2; selecting the night button
		// saves 1.
		switch (checkedId) {
		case R.id.setting_day_mode_rb:
		case R.id.setting_day_mode_rb_pre:
			mode = 0;
			break;
		case R.id.setting_night_mode_rb:
		case R.id.setting_night_mode_rb_pre:
			mode = 1;
			break;
		case R.id.setting_auto_mode_rb:
		case R.id.setting_auto_mode_rb_pre:
			mode = 2;
			break;
		default:
			break;
		}

		mapActivity.settingController.saveSettingDayNightMode(mode,
				setting_day_mode_rb, setting_night_mode_rb, setting_auto_mode_rb,
				true);
	}

	public void settingNaviReportMode(int checkedId) {
		int mode = 0;

		// Concise maps to 0, standard to 1 and safe to 2; an unknown id falls back to 0, the same
		// as concise.
		switch (checkedId) {
		case R.id.setting_report_concise_rb:
		case R.id.setting_report_concise_rb_pre:
			mode = 0;
			break;
		case R.id.setting_report_standard_rb:
		case R.id.setting_report_standard_rb_pre:
			mode = 1;
			break;
		case R.id.setting_report_safe_rb:
		case R.id.setting_report_safe_rb_pre:
			mode = 2;
			break;
		default:
			break;
		}

		mapActivity.settingController.saveSettingNaviReportMode(mode,
				setting_report_concise_rb, setting_report_standard_rb,
				setting_report_safe_rb, true);
	}

	public void settingNorthMode(int checkedId) {
		int mode = 0;

		// Due north maps to 0 and 2D to 1; an unknown id also gives 0.
		switch (checkedId) {
		case R.id.setting_due_north_rb:
		case R.id.setting_due_north_rb_pre:
			mode = 0;
			break;
		case R.id.setting_2d_rb:
		case R.id.setting_2d_rb_pre:
			mode = 1;
			break;
		default:
			break;
		}

		mapActivity.settingController.saveSettingNorthMode(mode,
				setting_due_north_rb, setting_2d_rb, true);
	}

	public void onBackPressed() {
		// Back simulates the return click, so it routes through onClick to the activity or the
		// presenter according to the bound id set.
		if (null != return_setting_ll) {
			return_setting_ll.performClick();
		}
	}
}
