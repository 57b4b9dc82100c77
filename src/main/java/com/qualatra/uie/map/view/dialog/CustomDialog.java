/*
 * Builds and handles the app's full-screen confirmation dialogs from a single integer type.
 * createDialogType maps a type to a layout and button ids, then funnels into the seven-argument
 * createCustomDialog, where -1 in any id argument means that part is absent. The Builder registers
 * itself as the click listener on every button, so onClick dispatches only on the clicked view id
 * and acts on the dialog this builder created last, held in its dialog field. Confirm actions call
 * into the MapActivity given to the constructor: stopping navigation, clearing favorites,
 * launching the music app, restarting the process or recording the disclaimer choice.
 */
package com.qualatra.uie.map.view.dialog;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualatra.uie.R;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.tools.BlurUtil;
import com.qualatra.uie.tools.ShareUtil;

import java.util.ArrayList;

public class CustomDialog extends Dialog {

	
	/**
	 * Type ids accepted by createDialogType; each value is distinct, and a value with no case
	 * there leaves the layout id at -1, so inflation throws.
	 */
	public final static int DIALOG_TYPE_EXIT_NAVI = 1 ;
	public final static int DIALOG_TYPE_MUSIC_CONNECTION = 3 ;
	public final static int DIALOG_TYPE_MUSIC_DISCONNECTION = 4 ;
	public final static int DIALOG_TYPE_MUSIC_RECONNECTION = 5 ;
	public final static int DIALOG_TYPE_FAVORITE_DELETE = 6;
	public final static int DIALOG_TYPE_DOWNLOAD_DELETE = 7;
	public final static int DIALOG_TYPE_DOWNLOAD_CANNOT_DELETE = 8;
	public final static int DIALOG_TYPE_DOWNLOAD_CMR_CANNOT_DELETE = 9;
	public final static int DIALOG_TYPE_DOWNLOAD_COMPLETE = 10 ;
	public final static int DIALOG_TYPE_APP_LICENSE_FAIL = 11 ;
	public final static int DIALOG_TYPE_EXIT_NAVI_REROUTE_FAIL = 12 ;
	public final static int DIALOG_TYPE_DISCLAIMER = 13; 
	
	public final static int DIALOG_TYPE_MUSIC_UNINSTALL = 2;

	/**
	 * Package whose launch intent goMusicDisConnect starts once isInstallQQMusic reports the app
	 * present.
	 */
	private final static String QQ_MUSIC_PACKAGE = "com.tencent.qqmusic";


	public CustomDialog(Context context) {
		super(context);
	}
	public CustomDialog(Context context, int theme) {
		super(context,theme);
	}

	/**
	 * 创建工厂模式的dialog 的Builder
	 */
	public  static class Builder implements View.OnClickListener{
		/**
		 * Most recent dialog produced by createDialogType; closeDialog and the music handlers
		 * dismiss this one, so creating a second dialog from the same builder moves every button
		 * handler onto the newer dialog.
		 */
		private CustomDialog dialog  = null;
		private MapActivity mapActivity;

		public Builder(MapActivity mapActivity) {
			this.mapActivity = mapActivity;
		}
		/**
		 * 到底要创建什么样的dialog
		 * @param type 类型
		 * @return 实例化后的dialog
		 */
		public  CustomDialog createDialogType(int type){

			// -1 marks "not set"; only the branches that break out of the switch fill these before
			// the shared three-argument call below.
			int content = -1;
			int positivebtn = -1;
			int negativebtn = -1;

			switch (type) {
				case CustomDialog.DIALOG_TYPE_EXIT_NAVI:
					// Both exit variants share one layout and differ only in the message string
					// written into exit_navi_msg_tv; -1 for the blur id means no screenshot is
					// taken even though iscapture is true.
					dialog = createCustomDialog(R.layout.exit_navi_dialog, R.id.exit_navi_dialog_confirm, R.id.exit_navi_dialog_cancel,-1,true,R.id.exit_navi_msg_tv,R.string.exit_navi_hint);
					return dialog;
				case CustomDialog.DIALOG_TYPE_EXIT_NAVI_REROUTE_FAIL:
					dialog = createCustomDialog(R.layout.exit_navi_dialog, R.id.exit_navi_dialog_confirm, R.id.exit_navi_dialog_cancel,-1,true,R.id.exit_navi_msg_tv,R.string.exit_navi_reroute_fail_hint);
					return dialog;
				case CustomDialog.DIALOG_TYPE_MUSIC_CONNECTION:
					content = R.layout.music_connect_dialog;
					positivebtn = R.id.music_connect_dialog_confirm;
					negativebtn = R.id.music_connect_dialog_cancel;
					break;
				case CustomDialog.DIALOG_TYPE_MUSIC_UNINSTALL:
					content = R.layout.uninstall_music_dialog;
					positivebtn = R.id.uninstall_music_dialog_confirm;
					negativebtn = R.id.uninstall_music_dialog_cancel;
					break;
				case CustomDialog.DIALOG_TYPE_MUSIC_DISCONNECTION:
					content = R.layout.music_disconnect_dialog;
					positivebtn = R.id.music_disconnect_dialog_confirm;
					negativebtn = R.id.music_disconnect_dialog_cancel;
					break;
				case CustomDialog.DIALOG_TYPE_MUSIC_RECONNECTION:
					content = R.layout.music_reconnect_dialog;
					positivebtn = R.id.music_reconnect_dialog_confirm;
					negativebtn = R.id.music_reconnect_dialog_cancel;
					break;
				case CustomDialog.DIALOG_TYPE_FAVORITE_DELETE:
					// Delete and complete dialogs pass their image view as the blur target;
					// iscapture true here fills it with a blurred screenshot, while
					// DOWNLOAD_COMPLETE passes false so its image view is left as the layout
					// defines it.
					dialog = createCustomDialog(R.layout.favorite_delete_dialog, R.id.favorite_delete_dialog_confirm, R.id.favorite_delete_dialog_cancel,R.id.favorite_delete_dialog_iv,true);
					return dialog;
				case CustomDialog.DIALOG_TYPE_DOWNLOAD_DELETE:
					dialog = createCustomDialog(R.layout.download_delete_dialog, R.id.download_delete_dialog_confirm, R.id.download_delete_dialog_cancel,R.id.download_delete_dialog_iv,true);
					return dialog;
				case CustomDialog.DIALOG_TYPE_DOWNLOAD_CANNOT_DELETE:
					// Uses the six-argument overload, which has no negative button, so only the
					// confirm button is wired; the two "cannot delete" types differ only in the
					// hint string.
					dialog = createCustomDialog(R.layout.download_cannot_delete_dialog, R.id.download_cannot_delete_dialog_confirm, R.id.download_delete_dialog_iv, true,R.id.download_cannot_delete_dialog_tv,R.string.download_cannot_delete_dialog_hint);
					return dialog;
				case DIALOG_TYPE_DOWNLOAD_CMR_CANNOT_DELETE:
					dialog = createCustomDialog(R.layout.download_cannot_delete_dialog, R.id.download_cannot_delete_dialog_confirm, R.id.download_delete_dialog_iv, true,R.id.download_cannot_delete_dialog_tv,R.string.download_cmr_cannot_delete_dialog_hint);
					return dialog;
				case DIALOG_TYPE_DOWNLOAD_COMPLETE:
					dialog = createCustomDialog(R.layout.download_complete_dialog, R.id.download_complete_dialog_confirm, R.id.download_complete_dialog_cancel,R.id.download_complete_dialog_iv,false);
					return dialog;
				case CustomDialog.DIALOG_TYPE_APP_LICENSE_FAIL:
					content = R.layout.app_license_fail;
					positivebtn = R.id.app_license_dialog_confirm;
					negativebtn = R.id.app_license_dialog_cancel;
					break;
				case CustomDialog.DIALOG_TYPE_DISCLAIMER:
					content = R.layout.disclaimer_dialog;
					positivebtn = R.id.disclaimer_dialog_confirm;
					negativebtn = R.id.disclaimer_dialog_cancel ;
					break;
			}
			// Reached only by types that broke out of the switch: the music, license and
			// disclaimer dialogs, which get two buttons and no blur or message text.
			dialog = createCustomDialog(content,positivebtn,negativebtn);
			return dialog;
		}

		/**
		 * Shortest form: two buttons, no blurred backdrop, no message text.
		 */
		private CustomDialog createCustomDialog(int content,int positivebtn,int negativebtn){
			return createCustomDialog(content,positivebtn,negativebtn,-1,false);
		}
		private CustomDialog createCustomDialog(int content,int positivebtn,int negativebtn,int blurview,boolean iscapture){
			return createCustomDialog(content,positivebtn,negativebtn,blurview,iscapture,-1,-1);
		}

		/**
		 * Single-button form: forwards -1 as the negative id so no second listener is attached.
		 */
		private CustomDialog createCustomDialog(int content, int positivebtn, int blurview, boolean iscapture,int tvid,int tvstr){
			return createCustomDialog(content,positivebtn,-1,blurview,iscapture,tvid,tvstr);
		}
		/**
		 * Every other overload ends here. Example: DIALOG_TYPE_DOWNLOAD_CANNOT_DELETE arrives with
		 * negativebtn -1, blurview set, iscapture true and a text id and string, so it gets one
		 * listener, a message and a blurred backdrop.
		 */
		private CustomDialog createCustomDialog(int content, int positivebtn, int negativebtn, int blurview, boolean iscapture,int tvid,int tvstr) {

			// The dialog is themed with FullscreenDialog and inflated against the activity, so a
			// live MapActivity is required.
			Context context = mapActivity;
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final CustomDialog dialog = new CustomDialog(context, R.style.FullscreenDialog);
			final View layout = inflater.inflate(content, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			((Button) layout.findViewById(positivebtn)).setOnClickListener(this);
			// The positive id is used unchecked; only the negative button is optional.
			if(negativebtn != -1)
				((Button) layout.findViewById(negativebtn))
						.setOnClickListener(this);
			// The message is set only when both the view id and the string id are given; if either
			// is -1, the layout's own text stays.
			if(tvid != -1 && tvstr != -1){
				TextView msgtv = (TextView)layout.findViewById(tvid);
				msgtv.setText(mapActivity.getResources().getText(tvstr));
			}
			// The screenshot is taken at build time, so the blurred backdrop shows the screen as
			// it was when the dialog was created, not when it is shown.
			if(iscapture && blurview != -1){
				ImageView iv = (ImageView)layout.findViewById(blurview);
				Bitmap bitmap = mapActivity.screenShot();
				bitmap = BlurUtil.blur(bitmap);
				iv.setImageBitmap(bitmap);
			}
			dialog.setContentView(layout);
			return dialog;
		}

	    /**
	     * Null only before the first createDialogType call.
	     */
	    private void closeDialog(){
	        if(dialog != null)
	        {
	            dialog.dismiss();
	        }
	    }

		/**
		 * Ids without a case are ignored; all the listed cancel buttons share closeDialog.
		 */
		@Override
		public void onClick(View v) {
			switch (v.getId()){
				case R.id.uninstall_music_dialog_confirm:
					// Opens a web page through ACTION_VIEW with the URI below, then dismisses this
					// dialog.
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					Uri content_url = Uri.parse("http://m.y.qq.com");
					intent.setData(content_url);
					mapActivity.startActivity(intent);
					closeDialog();
					break;
				case R.id.uninstall_music_dialog_cancel:
				case R.id.exit_navi_dialog_cancel:
				case R.id.favorite_delete_dialog_cancel:
				case R.id.music_connect_dialog_cancel:
				case R.id.music_disconnect_dialog_cancel:
				case R.id.music_reconnect_dialog_cancel:
					closeDialog();
					break;
				case R.id.exit_navi_dialog_confirm:
					goExitNavi();
					break;
				case R.id.music_connect_dialog_confirm:
					goMusicConnect();
					break;
				case R.id.music_disconnect_dialog_confirm:
					goMusicDisConnect();
					break;
				case R.id.music_reconnect_dialog_confirm:
					goMusicReConnection();
					break;
				case R.id.favorite_delete_dialog_confirm:
					goFavoriteDelete();
					break;
				case R.id.download_delete_dialog_cancel:
					closeDialog();
					break;
				case R.id.download_cannot_delete_dialog_confirm:
					closeDialog();
					break;
				case R.id.download_complete_dialog_confirm:
					// Schedules MapActivity to be relaunched 100 ms from now through AlarmManager,
					// then ends the process with System.exit so the app starts again;
					// FLAG_CANCEL_CURRENT replaces any pending intent already registered under
					// request code 123456.
					Intent mStartActivity = new Intent(mapActivity, MapActivity.class);
					int mPendingIntentId = 123456;
					PendingIntent mPendingIntent = PendingIntent.getActivity(mapActivity, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
					AlarmManager mgr = (AlarmManager)mapActivity.getSystemService(Context.ALARM_SERVICE);
					mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
					System.exit(0);
					break;
				case R.id.download_complete_dialog_cancel:
					closeDialog();
					break;
				case R.id.disclaimer_dialog_confirm:
					// Stores false under params_is_show_disclaimer before dismissing, then hands
					// control to doPresenter; the cancel case below ends the process instead.
					ShareUtil.saveBoolean("params_is_show_disclaimer",false, mapActivity);
					closeDialog();
					mapActivity.doPresenter();
					break ;
				case R.id.disclaimer_dialog_cancel:
					System.exit(0);
					break;
				case R.id.app_license_dialog_cancel:
					closeDialog();
					// Dismisses before finishing the activity.
					mapActivity.finish();
					break;
			}
		}

		/**
		 * 取消收藏夹
		 */
		private void goFavoriteDelete(){
			// Both must be present, otherwise nothing is deleted and the dialog stays open;
			// resetting the adapter with an empty list keeps the favorites view in step with
			// delete_all.
			if(mapActivity.favoriteView != null && mapActivity.favoriteController != null){
				mapActivity.favoriteController.delete_all();
				mapActivity.favoriteView.resetAdapter(new ArrayList<>());
				closeDialog();
			}
		}


		/**
		 * 切换音乐重连
		 */
		private void goMusicReConnection(){
			// Connect, disconnect and reconnect confirms all run the same code in
			// goMusicDisConnect.
			goMusicDisConnect();
		}

		/**
		 * 切换音乐断开
		 */
		private void goMusicDisConnect(){
			if(mapActivity != null){
				// When installed, the app is launched, qPlayController is initialised and then the
				// dialog is dismissed; otherwise this dialog is dismissed before
				// showUninstallMusicDialog is called.
				if(mapActivity.isInstallQQMusic()){
					Intent intent = mapActivity.getPackageManager().getLaunchIntentForPackage(QQ_MUSIC_PACKAGE);
					mapActivity.startActivity(intent);
					mapActivity.qPlayController.init();
					dialog.dismiss();
				}else{
					dialog.dismiss();
					mapActivity.showUninstallMusicDialog();
				}
			}
		}

		/**
		 * 切换音乐连接
		 */
		private void goMusicConnect(){
			goMusicDisConnect();
		}

		/**
		 * 处理取消导航
		 */
		private void goExitNavi(){
			// Dismisses first and flags the end as manual, then stops simulation or real
			// navigation according to isSimulation before switching the view.
			closeDialog();
			mapActivity.naviController.isManualEndNavi(true);
			if(mapActivity.naviController.isSimulation)
				mapActivity.naviController.stopSimulation();
			else
				mapActivity.naviController.stopNavi();

			mapActivity.viewChange(23);
		}
	}
}
