/*
 * Builds the exit-navigation confirmation as its own Dialog subclass, using the same
 * exit_navi_dialog layout as CustomDialog but with inline listeners that close over the dialog
 * being built. Cancel only dismisses; confirm runs the navigation shutdown.
 */
package com.qualatra.uie.map.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.qualatra.uie.R;
import com.qualatra.uie.map.ui.MapActivity;

public class ExitNaviDialog extends Dialog {

	public ExitNaviDialog(Context context) {
		super(context);
	}

	public ExitNaviDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private MapActivity mapActivity;

		public Builder(MapActivity mapActivity) {
			this.mapActivity = mapActivity;
		}

		/**
		 * Each call inflates a fresh layout and returns a new dialog that has not been shown; the
		 * caller shows it.
		 */
		public ExitNaviDialog create() {
			Context context  = mapActivity;
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// instantiate the dialog with the custom Theme
			final ExitNaviDialog dialog = new ExitNaviDialog(context, R.style.FullscreenDialog);
			final View layout = inflater.inflate(R.layout.exit_navi_dialog, null);

			Button cancel = (Button) layout.findViewById(R.id.exit_navi_dialog_cancel);
	        cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
	        Button confirm = (Button)layout.findViewById(R.id.exit_navi_dialog_confirm);
	        confirm.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Mirrors goExitNavi in CustomDialog: dismiss, flag the end as manual, stop
					// simulation or real navigation according to isSimulation, then switch views
					// with viewChange.
					dialog.dismiss();
					//手动点击结束导航
					mapActivity.naviController.isManualEndNavi(true);
					if(mapActivity.naviController.isSimulation){
						mapActivity.naviController.stopSimulation();
					}else{
						mapActivity.naviController.stopNavi();
					}
					mapActivity.viewChange(23);
				}
			});
	        dialog.setContentView(layout);
	        return dialog;
		}
	}
}
