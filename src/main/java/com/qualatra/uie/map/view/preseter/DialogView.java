/*
 * Shows a text message overlay and keeps the presenter's layout in step. show makes it visible and
 * asks the presenter to lay out with it; dismiss acts only while it is visible, then re-lays out
 * by page status when the presenter's isLexus check passes.
 */
package com.qualatra.uie.map.view.preseter;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualatra.uie.R;
import com.qualatra.uie.map.ui.MapPresenter;

public class DialogView {
	private static final String TAG = "DialogView";
	private TextView dialogTv;
	private RelativeLayout dialogView;
	private MapPresenter mapPresenter;

	/**
	 * The text view is looked up once here; setMsg does nothing if the layout has no
	 * dialog_view_tv.
	 */
	public DialogView(RelativeLayout dialogView, MapPresenter mapPresenter) {
		this.dialogView = dialogView;
		dialogTv = (TextView) this.dialogView.findViewById(R.id.dialog_view_tv);
		this.mapPresenter = mapPresenter;
	}

	public void setMsg(String msg) {
		if (dialogTv != null) {
			dialogTv.setText(msg);
		}
	}

	public void show() {
		dialogView.setVisibility(View.VISIBLE);
		mapPresenter.updateLayout(dialogView, true);
	}

	public void dismiss() {
		if (isShowing()) {
			dialogView.setVisibility(View.GONE);
			if (mapPresenter != null && mapPresenter.isLexus()) {
				mapPresenter.updateLayoutByPageStauts();
			}
		}
	}

	// 不修改页面状态
	public void hideView() {
		dialogView.setVisibility(View.GONE);
	}

	public boolean isShowing() {
		return dialogView.getVisibility() == View.VISIBLE;
	}
}
