/*
 * Builds a fullscreen dialog that shows the current route preferences and writes the user's
 * choices back to the navigation controller on confirm. create() reads the setting object from the
 * activity's navigation controller, mirrors its route rule onto three radio buttons and its
 * highway, toll and ferry flags onto three checkboxes, and wires the buttons. The confirm handler
 * reads those same views back through the builder's fields, updates the same setting object in
 * place and passes it back to the controller. The dialog's context comes from the presenter when
 * one was given, otherwise from the activity.
 */
package com.qualatra.uie.map.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.qualatra.uie.R;
import com.qualatra.uie.base.navi.NaviSetting;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.map.ui.MapPresenter;
import com.qualatra.uie.tools.log.LogUtils;

public class RouteTypeDialog extends Dialog {

	private static final String TAG = "RouteTypeDialog";

	public RouteTypeDialog(Context context) {
		super(context);
	}

	public RouteTypeDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Builder fields keep the views found in create() so that the click handlers, which run later,
	 * can read the widgets' state at the moment of the click.
	 */
	public static class Builder {
		private MapActivity mapActivity;
		private DialogInterface.OnClickListener negativeButtonClickListener;
		private MapPresenter mapPresenter;
		private NaviSetting naviSetting;

		private RadioGroup radioGroup;
		private CheckBox checkBoxAvoidHighway;
		private CheckBox checkBoxAvoidCharge;
		private CheckBox checkBoxAvoidFerry;
		private RadioButton radioButtonSystem;
		private RadioButton radioButtonShortcut;
		private RadioButton radioButtonFastest;
		private ImageView route_type_dialog_iv;

		public Builder(MapActivity mapActivity) {
			this.mapActivity = mapActivity;
		}

		/**
		 * With a presenter, create() takes its context from the presenter, but the activity is
		 * still required because the settings are read from its navigation controller.
		 */
		public Builder(MapActivity mapActivity, MapPresenter mapPresenter) {
			this.mapActivity = mapActivity;
			this.mapPresenter = mapPresenter;
		}

		public Builder setNegativeButton(
				DialogInterface.OnClickListener listener) {
			this.negativeButtonClickListener = listener;
			return this;
		}

		public RouteTypeDialog create() {
			Context context;
			// The presenter's dialog context takes priority; the activity is used only when no
			// presenter was supplied.
			if (mapPresenter != null) {
				context = mapPresenter.getDialogContext();
			} else {
				context = mapActivity;
			}
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final RouteTypeDialog dialog = new RouteTypeDialog(context,
					R.style.FullscreenDialog);
			View layout = inflater.inflate(R.layout.route_type_dialog, null);

			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			if (negativeButtonClickListener != null) {
				((Button) layout.findViewById(R.id.route_type_dialog_cancel))
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								negativeButtonClickListener.onClick(dialog,
										DialogInterface.BUTTON_NEGATIVE);
							}
						});
			}

			// The activity's navigation controller must be set before create() is called. The
			// object returned here is the one the confirm handler later changes and hands back.
			naviSetting = mapActivity.naviController.getmNaviSetting();

			radioGroup = (RadioGroup) layout
					.findViewById(R.id.route_type_dialog_rg);
			checkBoxAvoidHighway = (CheckBox) layout
					.findViewById(R.id.route_type_dialog_cb_avoid_highway);
			checkBoxAvoidCharge = (CheckBox) layout
					.findViewById(R.id.route_type_dialog_cb_avoid_charge);
			checkBoxAvoidFerry = (CheckBox) layout
					.findViewById(R.id.route_type_dialog_cb_avoid_ferry);
			radioButtonSystem = (RadioButton) layout
					.findViewById(R.id.route_type_dialog_rb_system_recommended);
			radioButtonShortcut = (RadioButton) layout
					.findViewById(R.id.route_type_dialog_rb_shortcut);
			radioButtonFastest = (RadioButton) layout
					.findViewById(R.id.route_type_dialog_rb_fastest);

			// Route rule 0 checks the system-recommended button, 1 checks shortcut and 2 checks
			// fastest. Any other value, for example 3, leaves all three unchecked.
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
			default:
				break;
			}

			// Each checkbox starts from its stored flag, so reopening the dialog shows the last
			// confirmed choices.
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

			checkBoxAvoidHighway.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});

			checkBoxAvoidCharge.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});

			checkBoxAvoidFerry.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});
			radioButtonSystem.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});

			radioButtonShortcut.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});

			radioButtonFastest.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});

			// A view keeps a single click listener, so this handler replaces the one attached
			// above when a negative listener was given. Cancel dismisses without touching the
			// settings.
			layout.findViewById(R.id.route_type_dialog_cancel)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							LogUtils.d(TAG, "route_type_dialog_cancel");
						}
					});

			layout.findViewById(R.id.route_type_dialog_confirm)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							// This is the reverse of the mapping used when the dialog opens. If no
							// button is checked, the stored rule keeps its old value, while the
							// three avoid flags below are overwritten in every case.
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
							default:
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

							// The setting is handed back only after all four fields are updated,
							// and the dialog is dismissed only after that.
							mapActivity.naviController
									.setmNaviSetting(naviSetting);
							dialog.dismiss();
							LogUtils.d(TAG, "route_type_dialog_confirm");

						}
					});

			dialog.setContentView(layout);
			return dialog;
		}
	}
}
