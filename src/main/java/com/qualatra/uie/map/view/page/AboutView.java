/*
 * Controls an about page that lives inside a supplied LinearLayout. initView binds the layout's
 * views once, shows the app version and registers this object as the click listener. A click on
 * the return row hides the page and switches views, and a click on the disclaimer text switches
 * views through the activity. The isInited flag stops repeat binding until setInited(false) is
 * called.
 */
package com.qualatra.uie.map.view.page;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualatra.uie.R;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.map.ui.MapPresenter;
import com.qualatra.uie.tools.PackageUtils;

public class AboutView implements View.OnClickListener {

	private MapPresenter mapPresenter;

	private MapActivity mapActivity;
	
	/**
	 * Set by initView on the first call with a non-null layout. Calling setInited(false) makes the
	 * next initView bind the views and listeners again.
	 */
	private boolean isInited = false;
	private TextView versionNameTv;
	private LinearLayout returnLl;
	private LinearLayout mainView;
	private TextView disclaimerTv;
	
	public AboutView(MapActivity mapActivity, MapPresenter mapPresenter,
			LinearLayout mainView) {
		this.mapPresenter = mapPresenter;
		this.mapActivity = mapActivity;
		this.mainView = mainView;
		this.setInited(false);
	}

	public void setInited(boolean isInited) {
		this.isInited = isInited;
	}
	
	public void initView() {
		// With a null layout this does nothing and leaves the flag unset.
		if (mainView != null && !isInited) {
			setInited(true);

			returnLl = (LinearLayout) mainView.findViewById(R.id.return_about_ll);
			versionNameTv = (TextView) mainView.findViewById(R.id.about_version_name_tv);
			disclaimerTv = (TextView) mainView.findViewById(R.id.about_disclaimer_tv);
			returnLl.setOnClickListener(this);
			disclaimerTv.setOnClickListener(this);
			// When no version name is available, the text "unknown" is shown after the fixed label
			// instead.
			String versionName = PackageUtils.getVersionName(mapActivity) == null ? "unknown" : PackageUtils.getVersionName(mapActivity);
			versionNameTv.setText("版本号："+versionName);
		}
		
	}
	
	public void showView() {
		mainView.setVisibility(View.VISIBLE);
	}
	
	public void hideView() {
		mainView.setVisibility(View.GONE);
	}
	
	/**
	 * Uses the presenter when one exists, otherwise the activity; the same view code is passed in
	 * both cases.
	 */
	public void back() {
		if (mapPresenter != null ) {
			mapPresenter.viewChange(28);
		} else {
			mapActivity.viewChange(28);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.return_about_ll:
			hideView();
			back();
			break;
		// The disclaimer always switches views through the activity, even when a presenter was
		// supplied.
		case R.id.about_disclaimer_tv:
			mapActivity.viewChange(39);
			break;
		default:
			break;
		}
	}

}
