/*
 * Builds the music-disconnect prompt from the music_disconnect_dialog layout, attaching listeners
 * straight to the views that findViewById returns. Confirm launches the music app through its
 * package launch intent and initialises qPlayController when isInstallQQMusic is true. Otherwise
 * it dismisses and asks the activity to show the uninstall prompt.
 */
package com.qualatra.uie.map.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualatra.uie.R;
import com.qualatra.uie.map.ui.MapActivity;

public class MusicDisconnectDialog extends Dialog {

	public MusicDisconnectDialog(Context context) {
		super(context);
	}

	public MusicDisconnectDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private MapActivity mapActivity;
		private DialogInterface.OnClickListener 
	 	negativeButtonClickListener;


		public Builder(MapActivity mapActivity) {
			this.mapActivity = mapActivity;
		}
		public Builder setNegativeButton(DialogInterface.OnClickListener listener) {
			this.negativeButtonClickListener = listener;
			return this;
		}

		/**
		 * Each call builds a new FullscreenDialog-themed dialog whose layout is added at full
		 * width and wrap-content height; the caller is responsible for showing it.
		 */
		public MusicDisconnectDialog create(Bitmap bg) {
			Context context  = mapActivity;
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// instantiate the dialog with the custom Theme
			final MusicDisconnectDialog dialog = new MusicDisconnectDialog(context, R.style.FullscreenDialog);
			final View layout = inflater.inflate(R.layout.music_disconnect_dialog, null);

			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			layout.findViewById(R.id.music_disconnect_dialog_cancel).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			layout.findViewById(R.id.music_disconnect_dialog_confirm).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// With no activity the click does nothing and the dialog stays open.
					if(mapActivity != null){
						if(mapActivity.isInstallQQMusic()){
							// startActivity comes before qPlayController.init, and dismissal comes
							// last in this branch.
							Intent intent = mapActivity.getPackageManager().getLaunchIntentForPackage("com.tencent.qqmusic");
							mapActivity.startActivity(intent);
							mapActivity.qPlayController.init();
							dialog.dismiss();
						}else{
							dialog.dismiss();
							mapActivity.showUninstallMusicDialog();
						}
					}
				}
			});
	        dialog.setContentView(layout);
	        return dialog;
		}
	}
}
