/*
 * Builds the music-reconnect prompt, which differs from the disconnect prompt only in its layout
 * and view ids. Cancel dismisses. Confirm either launches the music app by package and initialises
 * qPlayController, or, when isInstallQQMusic is false, dismisses and defers to
 * showUninstallMusicDialog. The builder needs a non-null activity, because create uses it as the
 * Context and the confirm handler calls it directly.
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
import android.widget.Button;

import com.qualatra.uie.R;
import com.qualatra.uie.map.ui.MapActivity;

public class MusicReconnectDialog extends Dialog {

	public MusicReconnectDialog(Context context) {
		super(context);
	}

	public MusicReconnectDialog(Context context, int theme) {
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
		 * Each call builds a new dialog themed FullscreenDialog and added at full width and
		 * wrap-content height; the caller shows it.
		 */
		public MusicReconnectDialog create(Bitmap bg) {

			Context context = mapActivity;
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// instantiate the dialog with the custom Theme
			final MusicReconnectDialog dialog = new MusicReconnectDialog(context, R.style.FullscreenDialog);
			final View layout = inflater.inflate(R.layout.music_reconnect_dialog, null);

			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			Button cancel = (Button)layout.findViewById(R.id.music_reconnect_dialog_cancel);
	        cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
	        Button confirm = (Button)layout.findViewById(R.id.music_reconnect_dialog_confirm);
	        confirm.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Same branch order as the other music dialogs: launch, init and then dismiss
					// when the app is installed; dismiss and then request the uninstall prompt
					// when it is not.
					if(mapActivity.isInstallQQMusic()){
						Intent intent = mapActivity.getPackageManager().getLaunchIntentForPackage("com.tencent.qqmusic");
						mapActivity.startActivity(intent);
						mapActivity.qPlayController.init();
						dialog.dismiss();
					}else{
						dialog.dismiss();
						mapActivity.showUninstallMusicDialog();
					}
				}
			});
	        dialog.setContentView(layout);
	        return dialog;
		}
	}
}
