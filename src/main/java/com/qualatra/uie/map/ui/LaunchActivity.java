/*
 * Shows a full-screen view with the application's label for a fixed time and then finishes itself.
 * The view is built in code, with no layout resource. onCreate posts a delayed finish on a
 * Handler, and onDestroy removes that callback so it does not run after the activity is gone.
 */
package com.qualatra.uie.map.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 启动页：盖在MapActivity上显示应用名，地图在其下加载，片刻后关闭
 */
public class LaunchActivity extends Activity {

	/**
	 * Delay in milliseconds before the screen closes, so it shows for two seconds.
	 */
	private static final int SHOW_TIME = 2000;

	/**
	 * Created on the thread that builds the activity, so the finish call is posted to that
	 * thread's looper.
	 */
	private final Handler handler = new Handler();
	private final Runnable close = new Runnable() {
		@Override
		public void run() {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView view = new TextView(this);
		// The label is read from the installed application info, so the text follows whatever
		// label the app declares.
		view.setText(getApplicationInfo().loadLabel(getPackageManager()));
		view.setTextColor(Color.WHITE);
		view.setTextSize(32);
		view.setGravity(Gravity.CENTER);
		view.setBackgroundColor(0xFF1E88E5);
		setContentView(view);
		// The delay starts on every onCreate, so a recreated activity waits the full two seconds
		// again.
		handler.postDelayed(close, SHOW_TIME);
	}

	@Override
	protected void onDestroy() {
		// Removes a pending finish when the activity ends early, for example when the user leaves
		// before the two seconds pass.
		handler.removeCallbacks(close);
		super.onDestroy();
	}
}
