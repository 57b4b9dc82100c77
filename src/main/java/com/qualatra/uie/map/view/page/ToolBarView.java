/*
 * Wires the four toolbar buttons (search, music, navigation, settings) to page switches, in one of
 * two modes chosen by whether a MapPresenter is set. With a presenter, initView looks up the
 * "_pre" views and each button switches pages through the presenter; without one, it looks up the
 * plain ids, switches through MapActivity and then locks the buttons for 500 ms. initView must run
 * before the other methods that touch the button fields, since it fills them. The visibility
 * helpers act only on the toolbar container.
 */
package com.qualatra.uie.map.view.page;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualatra.uie.R;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.map.ui.MapPresenter;
import com.qualatra.uie.map.view.preseter.FunctionView;
import com.qualatra.uie.tools.log.LogUtils;

public class ToolBarView implements View.OnClickListener {

	private MapActivity mapActivity;
	/**
	 * Guards initView so lookups and listener binding happen once; the constructor and
	 * setMapPresenter clear it so the next initView binds again.
	 */
	private boolean isInited = false;
	private LinearLayout mainView;
	private MapPresenter mapPresenter;
	//工具条
	private TextView toolsSearchTv;
	private ImageView toolsSearchIv;
	private LinearLayout toolsSearchLayout;
	private LinearLayout toolsMusicLayout;
	public ImageView toolsMusicIv;
	private LinearLayout toolsNaviLayout;
	private LinearLayout toolsSettingLayout;
	private LinearLayout toolBarLayout;

	public void setInited(boolean isInited) {
		this.isInited = isInited;
	}

	public ToolBarView(MapActivity mapActivity, MapPresenter mapPresenter,
			LinearLayout mainView) {
		this.mapActivity = mapActivity;
		this.mapPresenter = mapPresenter;
		this.mainView = mainView;
		setInited(false);
	}

	/**
	 * Clearing isInited makes the next initView look up views again: the "_pre" ids with a
	 * presenter, the plain ids when it is null.
	 */
	public void setMapPresenter(MapPresenter mapPresenter) {
		this.mapPresenter = mapPresenter;
		setInited(false);
	}

	/**
	 * isLimit true hides and disables the search bar and shows the restricted text, colour and
	 * normal background; false makes it visible and enabled with the default text and full alpha.
	 * The presenter's setViewEnable gets the flag first. With no presenter nothing happens; the
	 * search views must already be bound by initView.
	 */
	public void setDriverRestriction(boolean isLimit) {
		if (mapPresenter != null) {
			mapPresenter.setViewEnable(toolsSearchLayout, isLimit);
			if (isLimit) {
				toolsSearchLayout.setVisibility(View.GONE);
				toolsSearchLayout.setEnabled(false);
				toolsSearchLayout.setBackgroundResource(R.drawable.bk_searchbar_nor);
				toolsSearchTv.setText(mapActivity.getString(R.string.search_limit));
				toolsSearchTv.setTextColor(mapActivity.getResources().getColor(R.color.search_txt_enable));
			} else {
				toolsSearchLayout.setVisibility(View.VISIBLE);
				toolsSearchLayout.setEnabled(true);
				toolsSearchLayout.setBackgroundResource(R.drawable.bk_searchbar);
				toolsSearchTv.setText(mapActivity.getString(R.string.search));
				toolsSearchTv.setTextColor(mapActivity.getResources().getColor(R.color.search_txt));
				toolsSearchTv.setAlpha(1.0f);
			}
		}
	}

	public void initView() {
		// Returns at once with no toolbar container, or when views are already bound.
		if (mainView == null || isInited) {
			return;
		}
		setInited(true);
		// Presenter mode takes the search bar, its text and its icon from the presenter's
		// rootView, outside the toolbar container, and the other three buttons from mainView.
		if (mapPresenter != null) {
			toolsSearchLayout = (LinearLayout) mapPresenter.rootView.findViewById(R.id.tools_search_ll_pre);
			toolsSearchTv = (TextView) mapPresenter.rootView.findViewById(R.id.tools_search_tv_pre);
			toolsSearchIv = (ImageView) mapPresenter.rootView.findViewById(R.id.tools_search_iv_pre);
			
			toolsMusicLayout = (LinearLayout) mainView.findViewById(R.id.tools_music_ll_pre);
			toolsMusicIv = (ImageView) mainView.findViewById(R.id.tools_music_iv_pre);
			toolsNaviLayout = (LinearLayout)mainView.findViewById(R.id.tools_navi_ll_pre);
			toolsSettingLayout = (LinearLayout) mainView.findViewById(R.id.tools_setting_ll_pre);
		} else {
			// Activity mode takes the search layout from the activity's rootView; the search text
			// and icon are not looked up here.
			toolsSearchLayout = (LinearLayout) mapActivity.rootView.findViewById(R.id.tools_search_ll);
			toolsMusicLayout = (LinearLayout) mainView.findViewById(R.id.tools_music_ll);
			toolsMusicIv = (ImageView) mainView.findViewById(R.id.tools_music_iv);
			toolsNaviLayout = (LinearLayout)mainView.findViewById(R.id.tools_navi_ll);
			toolsSettingLayout = (LinearLayout) mainView.findViewById(R.id.tools_setting_ll);
		}
		LogUtils.d("zyzy"," toolsSearchLayout init enable "+toolsSearchLayout.isEnabled());
		// All four buttons share this object as listener; onClick tells them apart by view id.
		toolsSearchLayout.setOnClickListener(this);
		toolsMusicLayout.setOnClickListener(this);
		toolsNaviLayout.setOnClickListener(this);
		toolsSettingLayout.setOnClickListener(this);
	}

	public void resetView(boolean isResetRoute) {

	}

	/**
	 * Hands the search bar to addUMAView(false, ...) if it is visible, and the three buttons if
	 * the toolbar is shown; with no presenter nothing happens.
	 */
	public void resetLayoutToHU() {
		if (mapPresenter != null) {
			if (toolsSearchLayout.getVisibility() == View.VISIBLE) {
				mapPresenter.addUMAView(false, toolsSearchLayout);
			}
			if (isShow()) {
				mapPresenter.addUMAView(false, toolsMusicLayout);
				mapPresenter.addUMAView(false, toolsNaviLayout);
				mapPresenter.addUMAView(false, toolsSettingLayout);
			}
		}
	}
	
	/**
	 * Toolbar half of resetLayoutToHU without the search bar and without the presenter check.
	 */
	public void resetToolbarToHU() {
		if (isShow()) {
			mapPresenter.addUMAView(false, toolsMusicLayout);
			mapPresenter.addUMAView(false, toolsNaviLayout);
			mapPresenter.addUMAView(false, toolsSettingLayout);
		}
	}

	/**
	 * state is a View visibility constant passed through as is; nothing happens before initView.
	 */
	public void setSearchBarVisible(int state){
		if(toolsSearchLayout != null){
			toolsSearchLayout.setVisibility(state); 
		}
	}
	
	/**
	 * 更新音乐图标
	 * @param isPlaying 是否在播放
	 */
	public void setToolMusicIcon(boolean isPlaying){
		if(toolsMusicIv != null){
			if(isPlaying){
				toolsMusicIv.setBackgroundResource(R.drawable.icon_music);
			} else {
				toolsMusicIv.setBackgroundResource(R.drawable.icon_music_nor);
			}
		}
	}
	
	/**
	 * The cast needs the search bar's parent to be a RelativeLayout; margins are in pixels.
	 */
	public void setToolSearchLayoutPosition(int left, int top, int right,
			int bottom) {
		if (toolsSearchLayout == null) {
			return;
		}
		RelativeLayout.LayoutParams layoutParamsSearch = (RelativeLayout.LayoutParams) toolsSearchLayout
				.getLayoutParams();
		layoutParamsSearch.setMargins(left, top, right, bottom);
		toolsSearchLayout.setLayoutParams(layoutParamsSearch);
	}

	/**
	 * Shows the toolbar from either GONE or INVISIBLE; hideView only moves VISIBLE to GONE, and
	 * showInVisible hides it but keeps its space.
	 */
	public void showView() {
		if (mainView != null
				&& (mainView.getVisibility() == View.GONE || mainView
						.getVisibility() == View.INVISIBLE)) {
			mainView.setVisibility(View.VISIBLE);
		}
	}

	public void hideView() {
		if (mainView != null && mainView.getVisibility() == View.VISIBLE) {
			mainView.setVisibility(View.GONE);
		}
	}


	public boolean isShow() {
		return mainView != null && mainView.getVisibility() == View.VISIBLE;
	}

	public void showInVisible() {
		if (mainView != null) {
			mainView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		LogUtils.d("zyzy"," toolsSearchLayout onClick enable "+toolsSearchLayout.isEnabled()+toolsSearchLayout.isClickable());
		// Each case lists both the plain and the "_pre" id, so one switch serves either layout.
		switch (v.getId()) {
		case R.id.tools_search_ll://搜索
		case R.id.tools_search_ll_pre://地图上方搜索
			goSearch();
			break;
		case R.id.tools_music_ll://音乐
		case R.id.tools_music_ll_pre:
			goMusic();
			break;
		case R.id.tools_navi_ll:
		case R.id.tools_navi_ll_pre:
			goNavi();
			break;
		case R.id.tools_setting_ll://设置
		case R.id.tools_setting_ll_pre:
			goSetting();
			break;
 
		default:
			break;
		}

	}
	/**
	 * goSetting, goNavi and goSearch share a pattern: set the music icon to not playing, then pass
	 * a page code to viewChange, marking the back key not cancelable in presenter mode or starting
	 * the 500 ms lock in activity mode.
	 */
	private void goSetting() {
		setToolMusicIcon(false);
		if (mapPresenter != null) {
			mapPresenter.viewChange(28);
			mapPresenter  .setHUBackKeyCancelable(false);
		} else {
			mapActivity.viewChange(28);
			delayToolBarStatus();
		}

	}
	private void goNavi() {
		setToolMusicIcon(false);
		if (mapPresenter != null) {
			mapPresenter.viewChange(36);
			mapPresenter.setHUBackKeyCancelable(false);
		} else {
			mapActivity.viewChange(36);
			delayToolBarStatus();
		}
	}

	private void goSearch() {
		setToolMusicIcon(false);
		if (mapPresenter != null) {
			// Search also resets the map's horizontal shift to 0 before the page switch.
			mapPresenter.mMapView.setMapViewShiftX(0.0f);
			mapPresenter.viewChange(1);
			mapPresenter.setHUBackKeyCancelable(false);
		} else {
			mapActivity.viewChange(1);
			delayToolBarStatus();
		}
	}

	private void resetCarPosition() {
		if (mapPresenter != null && mapPresenter.mMapView != null) {
			mapPresenter.mMapView.setCarLocked(true);
		} else if (mapActivity.mMapView != null) {
			mapActivity.mMapView.setCarLocked(true);
		}
	}

	/**
	 * Disables all four buttons and re-enables them 500 ms later on the activity's handler, so
	 * taps in that window are ignored. It re-enables all four whatever their state was before, and
	 * does nothing if any button is unbound.
	 */
	private void delayToolBarStatus() {
		if (toolsSettingLayout == null || toolsNaviLayout == null
				|| toolsMusicLayout == null || toolsSearchLayout == null) {
			return;
		}
		toolsSettingLayout.setEnabled(false);
		toolsNaviLayout.setEnabled(false);
		toolsMusicLayout.setEnabled(false);
		toolsSearchLayout.setEnabled(false);

		mapActivity.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				toolsSettingLayout.setEnabled(true);
				toolsNaviLayout.setEnabled(true);
				toolsMusicLayout.setEnabled(true);
				toolsSearchLayout.setEnabled(true);
			}
		}, 500);
	}

 
	/**
	 * Presenter mode shows the notice through FunctionView with parasType -1; activity mode uses
	 * the activity's own dialog.
	 */
	private void showMusicConnectDialog() {
		if (mapPresenter != null) {
			mapPresenter.functionView.showView(
						FunctionView.NOTICE_MUSIC_CONNECT, -1);
		} else {
			mapActivity.showMusicConnectDialog();
		}	
	}
	  
	private void showUninstallMusicDialog() {
		if (mapPresenter != null) {
			mapPresenter.functionView.showView(
					FunctionView.NOTICE_UNINSTALL_MUSIC, -1);
		} else {
			mapActivity.showUninstallMusicDialog();
		}
	}
	 

	/**
	 * Sets isNeedTurn in both modes. When music is connected, page 30 opens only if
	 * viewChangeController allows it from the current page status; in presenter mode the back key
	 * is made not cancelable even when it refuses. When music is not connected, the connect dialog
	 * appears if the music app is installed, and the uninstall notice if not. Unlike the other
	 * buttons the music icon is left as is, and the 500 ms lock follows every branch in activity
	 * mode.
	 */
	private void goMusic() {
		mapActivity.isNeedTurn = true;
		if (mapActivity.isMusicConnected) {
			if (mapPresenter != null) {
				boolean result = mapPresenter.viewChangeController
						.isCanEnterMusicMain(mapPresenter.pageStauts);
				if (result) {
					mapPresenter.viewChange(30);
				}
				mapPresenter  .setHUBackKeyCancelable(false);
			} else {
				boolean result = mapActivity.viewChangeController
						.isCanEnterMusicMain(mapActivity.pageStauts);
				if (result) {
					mapActivity.viewChange(30);
				}
			}
		} else {
			if (mapActivity.isInstallQQMusic()) {
				showMusicConnectDialog();
			} else {
				showUninstallMusicDialog();
			}
		}
		if(mapPresenter == null){
			delayToolBarStatus();
		}
	}

}
