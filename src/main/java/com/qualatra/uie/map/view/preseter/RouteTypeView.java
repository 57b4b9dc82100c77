/*
 * Edits the route preferences held in the navigation controller's NaviSetting through a dialog
 * with three radio buttons and three check boxes. initView binds the widgets, and initData copies
 * the current setting into them. showView makes the dialog visible and registers its controls with
 * the presenter. Confirm writes the chosen rule and avoid flags into the same NaviSetting object
 * and passes it to setmNaviSetting, then hides; cancel only hides. Hiding hands the layout back to
 * naviRouteView when it exists.
 */
package com.qualatra.uie.map.view.preseter;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualatra.uie.R;
import com.qualatra.uie.base.navi.NaviSetting;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.map.ui.MapPresenter;
import com.qualatra.uie.tools.log.LogUtils;

public class RouteTypeView implements View.OnClickListener {
	private MapActivity mapActivity;
	private MapPresenter mapPresenter;
	private RelativeLayout mainView;
	private ImageView ivBackground;
	private RadioGroup radioGroup;
	private RadioButton radioButtonFastest;
	private RadioButton radioButtonShortcut;
	private RadioButton radioButtonSystem;
	private CheckBox checkBoxAvoidHighway;
	private CheckBox checkBoxAvoidFerry;
	private CheckBox checkBoxAvoidCharge;
	private TextView tvTitle;
	private Button btnCancel;
	private Button btnConfirm;
	/**
	 * Fetched once in initData and changed in place by goConfirm, so initData must run before any
	 * confirm.
	 */
	private NaviSetting naviSetting;

	public RouteTypeView(MapActivity mapActivity, MapPresenter mapPresenter,
			RelativeLayout mainView) {
		this.mapActivity = mapActivity;
		this.mapPresenter = mapPresenter;
		this.mainView = mainView;
	}

	public void initView() {
		if (mainView != null) {
			radioGroup = (RadioGroup) mainView
					.findViewById(R.id.route_type_dialog_rg);
			checkBoxAvoidHighway = (CheckBox) mainView
					.findViewById(R.id.route_type_dialog_cb_avoid_highway);
			checkBoxAvoidCharge = (CheckBox) mainView
					.findViewById(R.id.route_type_dialog_cb_avoid_charge);
			checkBoxAvoidFerry = (CheckBox) mainView
					.findViewById(R.id.route_type_dialog_cb_avoid_ferry);
			radioButtonSystem = (RadioButton) mainView
					.findViewById(R.id.route_type_dialog_rb_system_recommended);
			radioButtonShortcut = (RadioButton) mainView
					.findViewById(R.id.route_type_dialog_rb_shortcut);
			radioButtonFastest = (RadioButton) mainView
					.findViewById(R.id.route_type_dialog_rb_fastest);
			tvTitle = (TextView) mainView
					.findViewById(R.id.route_type_dialog_title_tv);
			btnCancel = (Button) mainView
					.findViewById(R.id.route_type_dialog_cancel);
			btnConfirm = (Button) mainView
					.findViewById(R.id.route_type_dialog_confirm);
			ivBackground = (ImageView) mainView
					.findViewById(R.id.route_type_bg_iv);
			// The check boxes and radio buttons also get this listener, but onClick has no case
			// for their ids, so tapping them only logs while the widgets toggle themselves.
			btnCancel.setOnClickListener(this);
			btnConfirm.setOnClickListener(this);
			checkBoxAvoidHighway.setOnClickListener(this);
			checkBoxAvoidCharge.setOnClickListener(this);
			checkBoxAvoidFerry.setOnClickListener(this);

			radioButtonSystem.setOnClickListener(this);
			radioButtonShortcut.setOnClickListener(this);
			radioButtonFastest.setOnClickListener(this);
		}
	}

	/**
	 * Cancel is registered with true and the other seven controls with false; isClear passes
	 * straight through to clearUpdateLayout, and showView always sends true.
	 */
	public void resetLayoutToHU(boolean isClear) {
		if (mapPresenter != null) {
			mapPresenter.addUMAView(true, btnCancel);
			mapPresenter.addUMAView(false, btnConfirm);
			mapPresenter.addUMAView(false, checkBoxAvoidHighway);
			mapPresenter.addUMAView(false, checkBoxAvoidCharge);
			mapPresenter.addUMAView(false, checkBoxAvoidFerry);
			mapPresenter.addUMAView(false, radioButtonSystem);
			mapPresenter.addUMAView(false, radioButtonShortcut);
			mapPresenter.addUMAView(false, radioButtonFastest);
			mapPresenter.clearUpdateLayout(mainView,true, isClear);
		}
	}

	public void initData() {
		if (mapActivity != null) {
			naviSetting = mapActivity.naviController.getmNaviSetting();

			// Rule 0, 1 and 2 map to system recommended, shortcut and fastest, matching goConfirm;
			// any other value leaves the group's current selection.
			switch (naviSetting.getmRouteRule()) {
			case 0:
				radioButtonSystem.setChecked(true);
				break;
			case 1:
				radioButtonShortcut.setChecked(true);
				break;
			case 2:
				radioButtonFastest.setChecked(true);
				break;
			}

			// Each flag is set both ways so that a box left checked from an earlier show is
			// cleared when the stored flag is false.
			if (naviSetting.ismAvoidHighway()) {
				checkBoxAvoidHighway.setChecked(true);
			} else {
				checkBoxAvoidHighway.setChecked(false);
			}

			if (naviSetting.ismAvoidToll()) {
				checkBoxAvoidCharge.setChecked(true);
			} else {
				checkBoxAvoidCharge.setChecked(false);
			}

			if (naviSetting.ismAvoidSailingRoute()) {
				checkBoxAvoidFerry.setChecked(true);
			} else {
				checkBoxAvoidFerry.setChecked(false);
			}

		}
	}

	public boolean isShow() {
		return mainView != null && mainView.getVisibility() == View.VISIBLE;
	}

	public void showView() {
		if (mainView != null && mainView.getVisibility() == View.GONE)
			mainView.setVisibility(View.VISIBLE);
		// Layout registration runs on every call, even when the dialog is already visible; only
		// the visibility change is guarded.
		resetLayoutToHU(true);
	}

	public void hideView() {
		if (mainView != null && mainView.getVisibility() == View.VISIBLE)
			mainView.setVisibility(View.GONE);
		
		if (mapPresenter != null && mapPresenter.naviRouteView!=null) {
			// The current driver restriction state is pushed before naviRouteView takes the layout
			// back, so it redraws for the state at close time.
			mapPresenter.naviRouteView.setDriverRestriction(mapPresenter.isDriverRestriction());
			mapPresenter.naviRouteView.resetLayoutToHU();
		}
	}

	@Override
	public void onClick(View v) {
		LogUtils.d("FunctionView", "RouteTypeView onclick");
		switch (v.getId()) {
		case R.id.route_type_dialog_cancel:
			hideView();
			break;

		case R.id.route_type_dialog_confirm:
			// Settings are stored before hiding, so naviRouteView resets its layout after the new
			// values are in place.
			goConfirm();
			hideView();
			break;
		}
	}

	private void goConfirm() {
		// With no button checked the group returns -1, which matches no case, so the previous rule
		// stays.
		switch (radioGroup.getCheckedRadioButtonId()) {
		case R.id.route_type_dialog_rb_system_recommended:
			naviSetting.setmRouteRule(0);
			break;
		case R.id.route_type_dialog_rb_shortcut:
			naviSetting.setmRouteRule(1);
			break;
		case R.id.route_type_dialog_rb_fastest:
			naviSetting.setmRouteRule(2);
			break;
		}

		if (checkBoxAvoidHighway.isChecked()) {
			naviSetting.setmAvoidHighway(true);
		} else {
			naviSetting.setmAvoidHighway(false);
		}

		if (checkBoxAvoidCharge.isChecked()) {
			naviSetting.setmAvoidToll(true);
		} else {
			naviSetting.setmAvoidToll(false);
		}

		if (checkBoxAvoidFerry.isChecked()) {
			naviSetting.setmAvoidSailingRoute(true);
		} else {
			naviSetting.setmAvoidSailingRoute(false);
		}

		mapActivity.naviController.setmNaviSetting(naviSetting);
	}
}
