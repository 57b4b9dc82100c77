/*
 * Full-screen, title-less dialog that shows the lock_screen layout.
 */
package com.qualatra.uie.base.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.qualatra.uie.R;

public class LockScreenDialog extends Dialog{

	public LockScreenDialog(Context context) {
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		// Android requires requestFeature to run before setContentView adds content.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.lock_screen);
	}
}
