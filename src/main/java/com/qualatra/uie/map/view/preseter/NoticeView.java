/*
 * Drives a confirmation notice inside mainView, with a message and confirm and cancel actions
 * chosen by the integer noticeType. The caller sets the type with setType, then calls showView.
 * showView picks the message, hides the presenter's toast and dialog views and makes the notice
 * visible. For types 3 and 4 under driver restriction it also starts a four-second countdown that
 * acts by itself when it expires. Clicks go through onClick to goComfirm or goCancel, which call
 * into MapActivity controllers and MapPresenter views. initView must run first, because every
 * other path uses the widgets it looks up.
 */
package com.qualatra.uie.map.view.preseter;

import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualatra.uie.R;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.map.ui.MapPresenter;
import com.qualatra.uie.tools.BlurUtil;
import com.qualatra.uie.tools.log.LogUtils;

import java.util.ArrayList;

public class NoticeView implements View.OnClickListener {

	private RelativeLayout mainView;
	private MapPresenter mapPresenter;
	private MapActivity mapActivity;
	/**
	 * -1 means no type: initTitle, goCancel and resetMainMapViewToHU match no case for it, and
	 * goComfirm runs no action beyond hiding.
	 */
	private int noticeType = -1;
	private ImageView ivNoticeBg;
	private TextView tvNoticeMsg;
	private Button btnCancel;
	private Button btnComfirm;
	/**
	 * Built lazily by startDownTimer and reused on restart; cancelDownTimer drops it so the next
	 * start builds a new one.
	 */
	private CountDownTimer timer;

	public NoticeView(MapActivity mapActivity, MapPresenter mapPresenter,
			RelativeLayout mainView) {
		this.mapActivity = mapActivity;
		this.mapPresenter = mapPresenter;
		this.mainView = mainView;
	}

	/**
	 * With a null mainView every widget field stays null, so this must run with a real layout
	 * before setCustomNotice or showView touches the buttons or message view.
	 */
	public void initView() {
		if (mainView != null) {
			ivNoticeBg = (ImageView) mainView
					.findViewById(R.id.music_connect_dialog_iv);
			tvNoticeMsg = (TextView) mainView.findViewById(R.id.notice_msg);
			btnCancel = (Button) mainView
					.findViewById(R.id.music_connect_dialog_cancel);
			btnComfirm = (Button) mainView
					.findViewById(R.id.music_connect_dialog_confirm);
			btnCancel.setOnClickListener(this);
			btnComfirm.setOnClickListener(this);
		}
	}

	public void setType(int noticeType) {
		this.noticeType = noticeType;
	}
	
	/**
	 * Clearing the type keeps initTitle from overwriting the custom text. Replacing the listeners
	 * also takes this object off both buttons, so onClick no longer runs for them until initView
	 * registers it again.
	 */
	public void setCustomNotice(final String notieMsg,final View.OnClickListener listener){
		noticeType = -1;
		setNotieMsg(notieMsg);
		btnCancel.setOnClickListener(listener);
		btnComfirm.setOnClickListener(listener);
	}

	private void setNotieMsg(String notieMsg) {
		// A null or empty message keeps whatever text the view already shows.
		if (!TextUtils.isEmpty(notieMsg)) {
			tvNoticeMsg.setText(notieMsg);
		}
	}

	private void setNotieMsg(int noticeMsgId) {
		// -1 is treated as no message, and nothing is set without a presenter because the string
		// is resolved through its resources.
		if (noticeMsgId != -1 && mapPresenter != null) {
			tvNoticeMsg.setText(mapPresenter.getResources().getString(noticeMsgId));
		}
	}

	/**
	 * True only while the notice is visible with type 3 or 4, the only types startDRDownTime
	 * times.
	 */
	public boolean isShowDownTimer() {
		return isShow()
				&& (noticeType == 4
						|| noticeType == 3);
	}

	public boolean isShow() {
		return mainView != null && mainView.getVisibility() == View.VISIBLE;
	}

	public void showView() {
		if (mainView != null && mapPresenter != null) {
			// The message is set on every show, so a type changed with setType takes effect on the
			// next showView even while the notice is visible.
			initTitle();
			mapPresenter.toastDialog.hideView();
			mapPresenter.dialogView.hideView();
			// The presenter layout is pushed only on a GONE-to-VISIBLE change; a repeat call while
			// shown skips resetLayoutToHU.
			if (mainView.getVisibility() == View.GONE) {
				mainView.setVisibility(View.VISIBLE);
				resetLayoutToHU();
			}
			// On page status 0 the back key is made non-cancelable while the notice is up;
			// resetMainMapViewToHU may turn it back on for types 2 to 5.
			if (mapPresenter.pageStauts == 0) {
				mapPresenter.setHUBackKeyCancelable(false);
			}
			// Runs on every show, so showing again while timed restarts the count from four
			// seconds.
			startDRDownTime();

		}
	}
	
	public void startDRDownTime(){
		if ((noticeType == 4
				|| noticeType == 3)
				&& mapPresenter != null
				&& mapPresenter.isDriverRestriction()) {
			startDownTimer();
		}
	}
	
	/**
	 * Types 9 and 10, or page status 11 or 14, register the buttons with addUMAView (cancel true,
	 * confirm false) and use clearUpdateLayout; every other case hands the whole view to
	 * updateLayout.
	 */
	public void resetLayoutToHU() {
		if (mapPresenter != null) {
			if(noticeType == 9
					|| noticeType == 10
					|| mapPresenter.pageStauts==11
					|| mapPresenter.pageStauts==14){
				mapPresenter.addUMAView(true, btnCancel);
				mapPresenter.addUMAView(false, btnComfirm);
				mapPresenter.clearUpdateLayout(mainView);
			}else {
				mapPresenter.updateLayout(mainView, true);
			}
		}
	}

	/**
	 * Unlike hideNoticeView, this also runs resetMainMapViewToHU, which restores the presenter
	 * layout only for types 2 to 5.
	 */
	public void hideView() {
		if (mainView != null && mainView.getVisibility() == View.VISIBLE) {
			mainView.setVisibility(View.GONE);
		}
		resetMainMapViewToHU();
	}

	private void initBG() {
		if (ivNoticeBg != null && mapPresenter != null) {
			ivNoticeBg.setImageBitmap(BlurUtil.blur(mapPresenter
					.screenShot()));
		}
	}

	/**
	 * Types with no case, including -1, keep the text from the last show or setCustomNotice.
	 */
	private void initTitle() {
		switch (noticeType) {
		case 1:
			setNotieMsg(R.string.favorite_delete_dialog_hint);
			break;
		case 2:
			setNotieMsg(R.string.uninstall_music_dialog_hint);
			break;
		case 3:
			setNotieMsg(R.string.music_connect_dialog_hint);
			break;
		case 4:
			setNotieMsg(R.string.music_disconnect_dialog_hint);
			break;
		case 5:
			setNotieMsg(R.string.music_reconnect_dialog_hint);
			break;
		case 9:
			setNotieMsg(R.string.exit_navi_hint);
			break;
		case 10:
			setNotieMsg(R.string.exit_navi_reroute_fail_hint);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		LogUtils.d("FunctionView", "NoticeView onclick");
		switch (v.getId()) {
		// Hiding comes first, so the layout reset for types 2 to 5 happens before goCancel stops
		// the countdown for types 3 and 4.
		case R.id.music_connect_dialog_cancel:
			hideView();
			goCancel();
			break;

		case R.id.music_connect_dialog_confirm:
			goComfirm();
			break;
		}
	}
	
	/**
	 * Types 3 and 4 stop the countdown before acting so it cannot fire goComfirm a second time.
	 * hideView runs for every type but 2, including -1: a type 2 notice has hidden itself
	 * (onUninstallMusic) or has just taken the place of a connect notice (onMusicConnect without
	 * the music app), and stays shown.
	 */
	private void goComfirm(){
		switch (noticeType) {
		case 1:
			onDeleteHistory();
			break;
		case 2:
			onUninstallMusic();
			break;
		case 3:
			cancelDownTimer();
			onMusicConnect();
			break;
		case 4:
			cancelDownTimer();
			onMusicDisconnect();
			break;
		case 5:
			onMusicReconnect();
			break;
		case 9:
		case 10:
			onExitNavi();
			break;
		}
		if (noticeType != 2) {
			hideView();
		}
	}

	// 隐藏页面调用该方法
	public void hideNoticeView() {
		// Unlike hideView, this skips resetMainMapViewToHU and redraws the driver restriction UI
		// for every type; the countdown's onFinish uses it for type 4.
		if (mainView != null && mainView.getVisibility() == View.VISIBLE) {
			mainView.setVisibility(View.GONE);
		}
		mapPresenter.updateDriverRestrictionUI(mapPresenter
				.isDriverRestriction());
	}

	private void resetMainMapViewToHU() {
		switch (noticeType) {
		case 2:
		case 3:
		case 4:
		case 5: // 操作完成后隐藏view，判断若是行驶限制则更新行驶限制界面，若不是则更新普通界面
			if (mapPresenter != null) {
				if (mapPresenter.isDriverRestriction()) // 判断是否是行驶限制原状态
					mapPresenter.updateDriverRestrictionUI(mapPresenter
							.isDriverRestriction());
				else
					mapPresenter.updateLayoutByPageStauts();
			}
			// The back key becomes cancelable again only when poiBottomView exists and is hidden,
			// undoing what showView set on page status 0.
			if (mapPresenter != null && mapPresenter.pageStauts == 0) {
				if (mapPresenter.poiBottomView != null
						&& !mapPresenter.poiBottomView.isShow()) {
					mapPresenter.setHUBackKeyCancelable(true);
				}
			}
			break;
		}
	}

	/**
	 * Types 2, 5 and -1 have no cancel action here.
	 */
	public void goCancel() {
		switch (noticeType) {
		case 1:
			if (mapPresenter != null && mapPresenter.favoriteView!=null) {
				if (!mapPresenter.isDriverRestriction())//行驶限制不更新UI
					mapPresenter.favoriteView.resetLayoutToHU(true);
			}
			break;
		case 3:
		case 4:
			cancelDownTimer();
			break;
		case 9:
		case 10:
			if (mapPresenter != null && mapPresenter.navingView!=null) {
				mapPresenter.navingView.resetLayoutToHU();
			}
			break;
		}
	}
	
	/**
	 * Deletes every favorite through the activity's controller, then empties the list adapter and
	 * refreshes favoriteView; mapActivity, mapPresenter and favoriteView must all be non-null.
	 */
	private void onDeleteHistory() {
		mapActivity.favoriteController.delete_all();
		mapPresenter.favoriteView.resetAdapter(new ArrayList<>());
		mapPresenter.favoriteView.resetLayoutToHU(false);
	}

	/**
	 * Types 3, 4 and 5 all end here. If the app is installed, it is launched through its package's
	 * launch intent and qPlayController is initialised. Otherwise this notice hides and
	 * functionView is shown with 2 and -1.
	 */
	private void onMusicConnect() {
		if (mapActivity != null) {
			if (mapActivity.isInstallQQMusic()) {// 判断是否安装
				Intent intent = mapActivity.getPackageManager()
						.getLaunchIntentForPackage("com.tencent.qqmusic"); // 启动应用
				mapActivity.startActivity(intent);
				mapActivity.qPlayController.init();

			} else {// 未安装QQ音乐

				hideView();
				mapPresenter.functionView.showView(2,
						-1);

			}
		}

	}

	/**
	 * goComfirm skips its own hideView for type 2, so this call is the only hide on that path.
	 */
	private void onUninstallMusic() {
		Intent intent = new Intent();     
        intent.setAction("android.intent.action.VIEW");    
        Uri content_url = Uri.parse("http://m.y.qq.com");   
        intent.setData(content_url);  
        mapActivity.startActivity(intent);
		hideView();
	}

	private void onMusicDisconnect() {
		onMusicConnect();
	}

	private void onMusicReconnect() {
		onMusicConnect();
	}

	/**
	 * The end is marked manual before stopping. Simulation is stopped directly, while real
	 * navigation first interrupts speech if a TTS controller exists; viewChange(23) follows in
	 * both cases.
	 */
	private void onExitNavi() {
		mapActivity.naviController.isManualEndNavi(true);
		if (mapActivity.naviController.isSimulation) {
			mapActivity.naviController.stopSimulation();// 停止模拟导航
		} else {
			if (mapActivity.ttsController != null)
				mapActivity.ttsController.interruptAudio();
			mapActivity.naviController.stopNavi();// 停止导航
		}
		mapPresenter.viewChange(23);
	}

	/**
	 * A null presenter counts as restricted here, so the timer starts then too. Cancelling before
	 * start makes a second call restart the four-second count rather than run two.
	 */
	public void startDownTimer() {
		if (mapPresenter == null || mapPresenter.isDriverRestriction()) {
			if (timer == null) {
				// 4s倒计时
				timer = new CountDownTimer(4 * 1000 + 0, 1000) {
					public void onTick(long millisUntilFinished) {
					}

					public void onFinish() {
						// The type is read at expiry, not at start: type 3 confirms as if tapped,
						// type 4 only hides, and any other type does nothing.
						if (noticeType == 3) {
							goComfirm();
						} else if (noticeType == 4) {
							hideNoticeView();
						}
					}
				};

			}
			timer.cancel();
			timer.start();
		}

	}

	public void cancelDownTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

}
