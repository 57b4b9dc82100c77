/*
 * Builds the music-connect prompt. Confirming launches the music app and initialises
 * qPlayController when isInstallQQMusic is true, and otherwise hands off to
 * showUninstallMusicDialog. The same confirm logic appears in CustomDialog's goMusicDisConnect and
 * in the disconnect and reconnect dialogs.
 */
package com.qualatra.uie.map.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.qualatra.uie.R;
import com.qualatra.uie.map.ui.MapActivity;

public class MusicConnectDialog extends Dialog {

	public MusicConnectDialog(Context context) {
		super(context);
	}

	public MusicConnectDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private MapActivity mapActivity;

		public Builder(MapActivity mapActivity) {
			this.mapActivity = mapActivity;
		}

		/**
		 * Returns a dialog that has not been shown; each call inflates a fresh layout and binds
		 * listeners that close over that instance.
		 */
		public MusicConnectDialog create(Bitmap bg) {
			Context context  = mapActivity;
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// instantiate the dialog with the custom Theme
			final MusicConnectDialog dialog = new MusicConnectDialog(context, R.style.FullscreenDialog);
			final View layout = inflater.inflate(R.layout.music_connect_dialog, null);

			Button cancel = (Button) layout.findViewById(R.id.music_connect_dialog_cancel);
	        cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
	        Button confirm = (Button)layout.findViewById(R.id.music_connect_dialog_confirm);
	        confirm.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// In the installed branch the app is started before init and dismissal; in the
					// other branch this dialog is dismissed before the uninstall prompt is
					// requested.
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

		private void drawableToBitamp(Drawable drawable) {
			
		}
	}
}
