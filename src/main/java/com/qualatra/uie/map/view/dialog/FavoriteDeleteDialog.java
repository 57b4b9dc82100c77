/*
 * Builds the confirmation for clearing favorites, shown over a blurred screenshot of the map
 * activity. create picks its Context from the MapPresenter when one was given, else the activity
 * itself. The screenshot and the delete actions always go through mapActivity, so it must be set
 * whichever constructor is used. Confirm wipes every favorite through favoriteController and
 * empties the favorites list view; cancel only dismisses.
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
import android.widget.ImageView;

import com.qualatra.uie.R;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.map.ui.MapPresenter;
import com.qualatra.uie.tools.BlurUtil;

import java.util.ArrayList;

public class FavoriteDeleteDialog extends Dialog {

	public FavoriteDeleteDialog(Context context) {
		super(context);
	}

	public FavoriteDeleteDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private MapActivity mapActivity;
		private DialogInterface.OnClickListener 
	 	negativeButtonClickListener;

		private MapPresenter mapPresenter;

		public Builder(MapActivity mapActivity) {
			this.mapActivity = mapActivity;
		}
		/**
		 * Supplying a presenter makes create inflate and theme the dialog with getDialogContext
		 * instead of the activity.
		 */
		public Builder(MapActivity mapActivity, MapPresenter mapPresenter) {
			this.mapActivity = mapActivity;
			this.mapPresenter = mapPresenter;
		}
		public Builder setNegativeButton(DialogInterface.OnClickListener listener) {
			this.negativeButtonClickListener = listener;
			return this;
		}

		public FavoriteDeleteDialog create() {
			Context context ;
			if (mapPresenter != null) {
				 context = mapPresenter.getDialogContext();
			} else {
				 context  = mapActivity;
			}
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// instantiate the dialog with the custom Theme
			final FavoriteDeleteDialog dialog = new FavoriteDeleteDialog(context, R.style.FullscreenDialog);
			final View layout = inflater.inflate(R.layout.favorite_delete_dialog, null);

			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// The backdrop is captured when create runs, so it reflects the screen at that moment
			// rather than when the dialog is shown.
			ImageView favorite_delete_dialog_iv = (ImageView)layout.findViewById(R.id.favorite_delete_dialog_iv);
			Bitmap bitmap = mapActivity.screenShot();
			bitmap = BlurUtil.blur(bitmap);
			favorite_delete_dialog_iv.setImageBitmap(bitmap);
			
			Button cancel = (Button)layout.findViewById(R.id.favorite_delete_dialog_cancel);
	        cancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
	        Button confirm = (Button)layout.findViewById(R.id.favorite_delete_dialog_confirm);
	        confirm.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Requires favoriteController and favoriteView to be non-null; delete_all runs
					// before the list is reset to an empty ArrayList, and the dialog is dismissed
					// last.
					mapActivity.favoriteController.delete_all();
					mapActivity.favoriteView.resetAdapter(new ArrayList<>());
					dialog.dismiss();
				}
			});
	        dialog.setContentView(layout);
	        return dialog;
		}
	}
}
