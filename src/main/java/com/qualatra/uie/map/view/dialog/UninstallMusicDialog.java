/*
 * Builds a fullscreen dialog from the uninstall-music layout with cancel and confirm buttons. Both
 * buttons only dismiss the dialog. The builder takes its context, the inflater and the dialog's
 * owner from the activity passed to its constructor.
 */
package com.qualatra.uie.map.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.qualatra.uie.R;
import com.qualatra.uie.map.ui.MapActivity;

public class UninstallMusicDialog extends Dialog {

	public UninstallMusicDialog(Context context) {
		super(context);
	}

	public UninstallMusicDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Call setNegativeButton if needed, then create() to get a dialog that is ready to show.
	 */
	public static class Builder {
		private MapActivity mapActivity;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(MapActivity mapActivity) {
			this.mapActivity = mapActivity;
		}

		public Builder setNegativeButton(
				DialogInterface.OnClickListener listener) {
			this.negativeButtonClickListener = listener;
			return this;
		}

		/**
		 * The activity given to the builder must be non-null, because both the inflater and the
		 * dialog are obtained from it.
		 */
		public UninstallMusicDialog create(Bitmap bitmap) {

			LayoutInflater inflater = (LayoutInflater) mapActivity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final UninstallMusicDialog dialog = new UninstallMusicDialog(
					mapActivity, R.style.FullscreenDialog);
			View layout = inflater.inflate(R.layout.uninstall_music_dialog,
					null);

			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			((Button) layout.findViewById(R.id.uninstall_music_dialog_cancel))
					.setOnClickListener(new View.OnClickListener() {
						// Cancel closes the dialog and takes no other action.
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});

			((Button) layout.findViewById(R.id.uninstall_music_dialog_confirm))
					.setOnClickListener(new View.OnClickListener() {

						// Confirm also only closes the dialog, the same as cancel.
						@Override
						public void onClick(View v) {
							dialog.dismiss();

						}
					});

			dialog.setContentView(layout);
			return dialog;
		}
	}
}
