/*
 * Keeps the map screen's user settings (day/night/auto styling, north-up or 2D, traffic overlay,
 * scale bar, voice-guidance mode) in sync across three places: the on-screen controls, the live
 * map or navigation engine, and values persisted through ShareUtil under string keys. Each setting
 * follows the same path: an init method forwards to a matching save method with persistence off,
 * and the save method updates the widgets, applies the engine change and, if asked, stores the
 * value. Map access goes through whichever map view the presenter or, failing that, the activity
 * holds. setMapPresenter can be called after construction, and from then on the presenter's view
 * and night check take priority.
 */
package com.qualatra.uie.map.controller;

import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ellaza.map.MapRenderer;
import com.ellaza.mapdal.DateTime;
import com.ellaza.mapdal.NaviCoreUtil;
import com.ellaza.navi.NaviSession;
import com.qualatra.uie.R;
import com.qualatra.uie.base.map.NIMapView;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.map.ui.MapPresenter;
import com.qualatra.uie.map.view.SwitchView;
import com.qualatra.uie.tools.ShareUtil;

public class SettingController {

	private static final String TAG = SettingController.class.getSimpleName();

	/**
	 * Storage keys passed to ShareUtil, one per persisted setting; each getter pairs its key with
	 * its own default, so changing a key string orphans previously stored values.
	 */
	private final String PARAMS_SETTING_DAY_OR_NIGHT_MODE = "setting_params_day_or_night_mode";
	private final String PARAMS_SETTING_NORTH_MODE = "setting_params_north_mode";
	private final String PARAMS_SETTING_MAP_TMC = "params_setting_map_tmc";
	private final String PARAMS_SETTING_MAP_SV = "params_setting_map_sv";
	private final String PARAMS_SETTING_NAVI_TMC = "params_setting_navi_tmc";
	private final String PARAMS_SETTING_NAVI_REPORT_MODE = "params_setting_navi_report_mode";

	/**
	 * Report-mode values; the save methods pass the same numbers 0, 1 and 2 to
	 * NaviSession.setGuidanceMode, so these must stay aligned with that API.
	 */
	public static final int PARAMS_SETTING_MODE_CONCISE = 0;
	public static final int PARAMS_SETTING_MODE_STANDARD = 1;
	public static final int PARAMS_SETTING_MODE_SAFE = 2;

	/**
	 * North-mode values; getNorth2DMode returns NORTH (0) when nothing has been stored.
	 */
	public static final int PARAMS_SETTING_MODE_NORTH = 0;
	public static final int PARAMS_SETTING_MODE_2D = 1;

	/**
	 * Day/night values; AUTO is not a style of its own but is resolved to day or night at the time
	 * it is applied.
	 */
	public static final int PARAMS_SETTING_MODE_DAY = 0;
	public static final int PARAMS_SETTING_MODE_NIGHT = 1;
	public static final int PARAMS_SETTING_MODE_AUTO = 2;

	// 地图样式：日间
	private static final String PARAMS_MAP_MODE_DAY = "DEFAULT";
	// 地图样式：夜间
	private static final String PARAMS_MAP_MODE_NIGHT = "night";
	private static final String PARAMS_MAP_MODE_ROUTE = "route.weaker";
	// 地图样式：导航日间
	private static final String PARAMS_MAP_MODE_NAVI_DAY = "navigation";
	// 地图样式：导航夜间
	private static final String PARAMS_MAP_MODE_NAVI_NIGHT = "night_navigation";

	/**
	 * mapActivity is always used as the ShareUtil context and string source, and as the map-view
	 * fallback; mapPresenter stays null until setMapPresenter is called.
	 */
	private MapActivity mapActivity;
	private MapPresenter mapPresenter;

	public SettingController(MapActivity mapActivity) {
		this.mapActivity = mapActivity;
	}

	/**
	 * 设置MapPresenter
	 * 
	 * @param mapPresenter
	 */
	public void setMapPresenter(MapPresenter mapPresenter) {
		this.mapPresenter = mapPresenter;
	}

	/**
	 * 获取渲染信息
	 * 
	 * @return 渲染信息
	 */
	private MapRenderer getMapRender() {
		// When a presenter is set, only its map view is consulted, with no fallback to the
		// activity's view even if the presenter's is null; with no view available the result is
		// null and callers skip every renderer change.
		MapRenderer render = null;
		if (mapPresenter != null) {
			if (null != mapPresenter.mMapView) {
				render = mapPresenter.mMapView.getMapRenderer();
			}
		} else {
			if (null != mapActivity.mMapView) {
				render = mapActivity.mMapView.getMapRenderer();
			}
		}
		return render;
	}
	
	private NIMapView getNiMapView() {
		// Same selection rule as getMapRender, returning the view itself rather than its renderer.
		return mapPresenter != null ? mapPresenter.mMapView : mapActivity.mMapView;
	}

	/**
	 * 
	 * @param mode
	 *            白天还是夜间
	 * @param rbDay
	 *            rb白天
	 * @param rbNight
	 *            rb夜间
	 * @param rbAuto
	 *            rb自动
	 */
	public void initSettingDayNightMode(int mode, RadioButton rbDay,
			RadioButton rbNight, RadioButton rbAuto) {
		// Radio-button init: no persisting, and the non-navigation styles are chosen.
		saveSettingDayNightMode(mode, rbDay, rbNight, rbAuto, false);
	}

	public void initSettingDayNightMode(int mode, RadioButton rbDay,
			RadioButton rbNight, RadioButton rbAuto, boolean isNavi) {
		// Same as above but lets the caller pick navigation styles; persisting stays off.
		saveSettingDayNightMode(mode, rbDay, rbNight, rbAuto, false, isNavi);
	}

	/**
	 * 用图标和文字初始化日夜模式设置
	 * 
	 * @param mode
	 *            白天/夜间/自动
	 * @param ivDayNight
	 *            日夜图标
	 * @param tvDayNightAuto
	 *            模式文字
	 * @param isNavi
	 *            是否在导航界面
	 */
	public void initSettingDayNightMode(int mode, ImageView ivDayNight,
			TextView tvDayNightAuto, boolean isNavi) {
		// Icon-and-text variant of init; it never persists, so the stored mode is left untouched.
		saveSettingDayNightMode(mode, ivDayNight, tvDayNightAuto, false,
				isNavi);
	}

	/**
	 * 
	 * @param mode
	 *            白天还是夜间
	 * @param rbDay
	 *            rb白天
	 * @param rbNight
	 *            rb夜间
	 * @param rbAuto
	 *            rb自动
	 */
	public void saveSettingDayNightMode(int mode, RadioButton rbDay,
			RadioButton rbNight, RadioButton rbAuto, boolean saveDb) {
		// Defaults isNavi to false, so the plain day/night style classes are used.
		saveSettingDayNightMode(mode, rbDay, rbNight, rbAuto, saveDb, false);
	}

	/**
	 * 
	 * @param mode
	 *            白天还是夜间
	 * @param rbDay
	 *            rb白天
	 * @param rbNight
	 *            rb夜间
	 * @param rbAuto
	 *            rb自动
	 * @param saveDb
	 *            是否保存
	 * @param isNavi
	 *            是否在导航界面
	 */
	public void saveSettingDayNightMode(int mode, RadioButton rbDay,
			RadioButton rbNight, RadioButton rbAuto, boolean saveDb,
			boolean isNavi) {
		MapRenderer mRender = getMapRender();
		// Everything, including checking a radio button and persisting, is skipped when no
		// renderer exists, so a save issued before the map view is ready is lost.
		if (null != mRender) {
			// A mode outside 0..2 matches no case: no button is checked and the style is
			// unchanged, yet it is still persisted when saveDb is true, e.g. mode 5 stores 5.
			switch (mode) {
			case PARAMS_SETTING_MODE_DAY:
				if (null != rbDay) {
					rbDay.setChecked(true);
				}
				setDayMode(isNavi);

				break;
			case PARAMS_SETTING_MODE_NIGHT:
				if (null != rbNight) {
					rbNight.setChecked(true);
				}
				setNightMode(isNavi);
				break;
			case PARAMS_SETTING_MODE_AUTO:
				if (null != rbAuto) {
					rbAuto.setChecked(true);
				}

				// Auto mode asks the presenter when one is set, otherwise the local isNight check
				// based on the map center, then applies the matching style.
				boolean isNight = false;
				if(mapPresenter != null) {
					isNight = mapPresenter.isNightMode();
				}else {
					isNight = isNight();
				}
				if (isNight) {
					setNightMode(isNavi);
				} else {
					setDayMode(isNavi);
				}
				break;
			}
			// Persists the requested mode (e.g. AUTO = 2), not the resolved day or night style, so
			// AUTO is re-evaluated each time it is restored.
			if (saveDb) {
				ShareUtil.saveInt(PARAMS_SETTING_DAY_OR_NIGHT_MODE, mode,
						mapActivity);
			}
		}
	}

	/**
	 * 用图标和文字更新日夜模式设置
	 * 
	 * @param mode
	 *            白天/夜间/自动
	 * @param ivDayNight
	 *            日夜图标
	 * @param tvDayNightAuto
	 *            模式文字
	 * @param saveDb
	 *            是否保存
	 * @param isNavi
	 *            是否在导航界面
	 */
	public void saveSettingDayNightMode(int mode, ImageView ivDayNight,
			TextView tvDayNightAuto, boolean saveDb, boolean isNavi) {
		// Same control flow as the radio-button version; only the widget updates differ, and both
		// views must be non-null for either to change.
		MapRenderer mRender = getMapRender();
		if (null != mRender) {
			switch (mode) {
			case PARAMS_SETTING_MODE_DAY:
				if (null != ivDayNight && null != tvDayNightAuto) {
					ivDayNight.setVisibility(View.VISIBLE);
					ivDayNight.setImageResource(R.drawable.icon_sun);
					tvDayNightAuto.setText(mapActivity
							.getString(R.string.setting_day_mode));
				}
				setDayMode(isNavi);
				break;
			case PARAMS_SETTING_MODE_NIGHT:
				if (null != ivDayNight && null != tvDayNightAuto) {
					ivDayNight.setVisibility(View.VISIBLE);
					ivDayNight.setImageResource(R.drawable.icon_moon);
					tvDayNightAuto.setText(mapActivity
							.getString(R.string.setting_night_mode));
				}
				setNightMode(isNavi);
				break;
			case PARAMS_SETTING_MODE_AUTO:
				if (null != ivDayNight && null != tvDayNightAuto) {
					// Auto hides the sun/moon icon and shows only the auto label, while the map
					// still gets the resolved day or night style below.
					ivDayNight.setVisibility(View.GONE);
					
					tvDayNightAuto.setText(mapActivity
							.getString(R.string.setting_auto_mode));
				}
				boolean isNight = false;
				if(mapPresenter != null) {
					isNight = mapPresenter.isNightMode();
				}else {
					isNight = isNight();
				}
				if (isNight) {
					setNightMode(isNavi);
				} else {
					setDayMode(isNavi);
				}
				break;
			}
			if (saveDb) {
				ShareUtil.saveInt(PARAMS_SETTING_DAY_OR_NIGHT_MODE, mode,
						mapActivity);
			}
		}
	}
	
	/**
	 * 切换格栅尺颜色和文字颜色
	 * @param isDay 是否是日间模式
	 */
	private void setScaleViewColor(boolean isDay){
		// The scale-bar colour change goes to the presenter when set, otherwise to the activity,
		// mirroring the map-view selection.
		if(mapPresenter != null) {
			mapPresenter.setScaleViewColor(isDay);
		}else {
			mapActivity.setScaleViewColor(isDay);

		}
	}

	/**
	 * Picks the navigation or regular day style class and then tells the scale bar it is daytime;
	 * with no renderer neither happens.
	 */
	public void setDayMode(boolean isNavi) {
		MapRenderer mRender = getMapRender();
		if (null != mRender) {
			if (isNavi) {
				mRender.setStyleClass(PARAMS_MAP_MODE_NAVI_DAY);
			} else {
				mRender.setStyleClass(PARAMS_MAP_MODE_DAY);
			}
			setScaleViewColor(true);
		}
	}

	/**
	 * Night counterpart of setDayMode; the scale bar is switched to its night colours (isDay
	 * false).
	 */
	public void setNightMode(boolean isNavi) {
		MapRenderer mRender = getMapRender();
		if (null != mRender) {
			if (isNavi) {
				mRender.setStyleClass(PARAMS_MAP_MODE_NAVI_NIGHT);

			} else {
				mRender.setStyleClass(PARAMS_MAP_MODE_NIGHT);
			}
			setScaleViewColor(false);
		}
	}

	private boolean isNight() {
		DateTime mDateTime = new DateTime();
		// With no map view this returns false, so auto mode falls back to the day style; otherwise
		// NaviCoreUtil decides from a new DateTime and the current map center.
		return getNiMapView() != null ? NaviCoreUtil.isNight(mDateTime,
				getNiMapView().getMapCenter()) : false;
	}

	/**
	 * Defaults to DAY (0) when no value has been stored.
	 */
	public int getDayNightMode() {
		return ShareUtil.getInt(PARAMS_SETTING_DAY_OR_NIGHT_MODE,
				PARAMS_SETTING_MODE_DAY, mapActivity);
	}

	/**
	 * Defaults to SAFE (2) when no value has been stored.
	 */
	public int getNaviReportMode() {
		return ShareUtil.getInt(PARAMS_SETTING_NAVI_REPORT_MODE,
				PARAMS_SETTING_MODE_SAFE, mapActivity);
	}

	/**
	 * Radio-button init for north/2D; it only checks a button and never touches the map.
	 */
	public void initSettingNorthMode(int mode, RadioButton rbNorth,
			RadioButton rb2D) {
		saveSettingNorthMode(mode, rbNorth, rb2D, false);
	}

	/**
	 * 
	 * @param mode
	 *            北向还是2D
	 * @param btnNorth2d
	 *            显示北向/2D文字
	 */
	public void initSettingNorthMode(int mode, TextView btnNorth2d) {
		saveSettingNorthMode(mode, btnNorth2d, false);
	}

	/**
	 * 
	 * @param mode
	 *            北向还是2D
	 * @param rbNorth
	 *            北向
	 * @param rb2D
	 *            2D
	 * @param save
	 *            是否保存
	 */
	public void saveSettingNorthMode(int mode, RadioButton rbNorth,
			RadioButton rb2D, boolean save) {
		// North/2D save methods update widgets and storage only; no map call is made here, so
		// applying the camera mode is up to the caller.
		switch (mode) {
		case PARAMS_SETTING_MODE_NORTH:
			if (null != rbNorth) {
				rbNorth.setChecked(true);
			}
			break;
		case PARAMS_SETTING_MODE_2D:
			if (null != rb2D) {
				rb2D.setChecked(true);
			}
			break;
		}
		// Saving happens regardless of mode, so an unmatched value is stored as given.
		if (save)
			ShareUtil.saveInt(PARAMS_SETTING_NORTH_MODE, mode, mapActivity);
	}

	/**
	 * 
	 * @param mode
	 *            北向还是2D
	 * @param tvNorth2d
	 *            显示北向/2D文字
	 * @param save
	 *            是否保存
	 */
	public void saveSettingNorthMode(int mode, TextView tvNorth2d, boolean save) {
		// Both cases set a string resource on the same TextView; unmatched modes leave its text
		// unchanged.
		switch (mode) {
		case PARAMS_SETTING_MODE_NORTH:
			if (null != tvNorth2d) {
				tvNorth2d.setText(R.string.due_north);
			}
			break;
		case PARAMS_SETTING_MODE_2D:
			if (null != tvNorth2d) {
				tvNorth2d.setText(R.string.two_d);
			}
			break;
		}
		if (save)
			ShareUtil.saveInt(PARAMS_SETTING_NORTH_MODE, mode, mapActivity);
	}

	/**
	 * 获取2D状态
	 * 
	 * @return 0 北向 1 2D
	 */
	public int getNorth2DMode() {
		// Reads the value written by the saveSettingNorthMode methods and reset.
		return ShareUtil.getInt(PARAMS_SETTING_NORTH_MODE,
				PARAMS_SETTING_MODE_NORTH, mapActivity);
	}

	/**
	 * 设置地图路况
	 * 
	 * @param mapTmc
	 * @param svMapTmc
	 */
	public void initSettingMapTmc(boolean mapTmc, SwitchView svMapTmc) {
		// Applies the stored or requested traffic flag without writing it back.
		saveSettingMapTmc(mapTmc, svMapTmc, false);
	}
	
	/**
	 * 设置地图比例尺显示
	 * @param Visibility 显示隐藏
	 * @param switchView
	 */
	public void initSettingMapSvVisibility(boolean Visibility,
			SwitchView switchView) {
		// Applies scale-bar visibility without writing it back.
		saveSettingMapSvVisibility(Visibility, switchView, false);
	}
	
	/**
	 * 
	 * @param mapTmc
	 * @param svMapTmc
	 * @param isSave
	 */
	public void saveSettingMapTmc(boolean mapTmc, SwitchView svMapTmc,
			boolean isSave) {
		MapRenderer mRenderer = getMapRender();
		// The switch is only moved when a renderer exists, but the flag below is persisted either
		// way.
		if (null != mRenderer) {
			mRenderer.enableTmc(mapTmc);
			if (null != svMapTmc) {
				svMapTmc.setOpened(mapTmc);
			}
		}
		if (isSave)
			ShareUtil.saveBoolean(PARAMS_SETTING_MAP_TMC, mapTmc, mapActivity);
	}

	public void saveSettingMapSvVisibility(boolean visibility,
			SwitchView svMapTmc, boolean isSave) {
		// Visibility is applied through the selected map view; as with traffic, persisting does
		// not depend on the view being present.
		NIMapView view = getNiMapView();
		if (null != view) {
			view.setNIScalViewVisibility(visibility);
			if (null != svMapTmc) {
				svMapTmc.setOpened(visibility);
			}
		}
		if (isSave)
			ShareUtil.saveBoolean(PARAMS_SETTING_MAP_SV, visibility, mapActivity);
	}

	/**
	 * 获取地图路况设置状态
	 * 
	 * @return
	 */
	public boolean getMapTmc() {
		// Traffic overlay defaults to off.
		return ShareUtil.getBoolean(PARAMS_SETTING_MAP_TMC, false, mapActivity);
	}

	/**
	 * 获取地图比例尺设置状态
	 * 
	 * @return
	 */
	public boolean getMapSvVisibility() {
		// Scale bar defaults to visible, matching what reset writes.
		return ShareUtil.getBoolean(PARAMS_SETTING_MAP_SV, true, mapActivity);
	}

	/**
	 * 获取导航路况设置状态
	 * 
	 * @return
	 */
	public boolean getNaviTmc() {
		// Navigation traffic is only read here and written by reset; no save method for it appears
		// in this class.
		return ShareUtil.getBoolean(PARAMS_SETTING_NAVI_TMC, false, mapActivity);
	}

	/**
	 * Radio-button init without persisting; it still changes the live guidance mode.
	 */
	public void initSettingNaviReportMode(int mode, RadioButton rbConcise,
			RadioButton rbStandard, RadioButton rbSafe) {
		saveSettingNaviReportMode(mode, rbConcise, rbStandard, rbSafe, false);
	}

	/**
	 * 用简洁 标准 安全单选按钮初始化播报模式设置
	 * 
	 * @param mode
	 *            简洁/标准/安全
	 * @param rbConcise
	 *            简洁
	 * @param rbStandard
	 *            标准
	 * @param rbSafe
	 *            安全
	 * @param isNavi
	 *            是否在导航界面
	 */
	public void initSettingNaviReportMode(int mode, RadioButton rbConcise,
			RadioButton rbStandard, RadioButton rbSafe, boolean isNavi) {
		saveSettingNaviReportMode(mode, rbConcise, rbStandard, rbSafe, false,
				isNavi);
	}

	/**
	 * 在导航界面初始化简洁，标准，安全模式
	 * 
	 * @param naviReportMode
	 *            模式
	 * @param tvReportMode
	 *            显示文字的TextView
	 * @param isNavi
	 *            是否在导航界面
	 */
	public void initSettingNaviReportMode(int naviReportMode,
			TextView tvReportMode, boolean isNavi) {
		saveSettingNaviReportMode(naviReportMode, tvReportMode, false, isNavi);

	}

	/**
	 * 
	 * @param mode
	 *            简洁/标准/安全
	 * @param rbConcise
	 *            简洁
	 * @param rbStandard
	 *            标准
	 * @param rbSafe
	 *            安全
	 * @param saveDb
	 *            是否保存
	 */
	public void saveSettingNaviReportMode(int mode, RadioButton rbConcise,
			RadioButton rbStandard, RadioButton rbSafe, boolean saveDb) {
		// Defaults isNavi to false; the flag does not change the guidance mode that gets set.
		saveSettingNaviReportMode(mode, rbConcise, rbStandard, rbSafe, saveDb,
				false);
	}

	/**
	 * 
	 * @param mode
	 *            简洁/标准/安全
	 * @param rbConcise
	 *            简洁
	 * @param rbStandard
	 *            标准
	 * @param rbSafe
	 *            安全
	 * @param saveDb
	 *            是否保存
	 * @param isNavi
	 *            是否在导航界面
	 */
	public void saveSettingNaviReportMode(int mode, RadioButton rbConcise,
			RadioButton rbStandard, RadioButton rbSafe, boolean saveDb,
			boolean isNavi) {
		// Each known mode checks its button and sets the session guidance mode to the same number,
		// e.g. STANDARD (1) calls setGuidanceMode(1); an unknown mode changes neither the widgets
		// nor the session.
		switch (mode) {
		case PARAMS_SETTING_MODE_CONCISE:
			if (null != rbConcise) {
				rbConcise.setChecked(true);
			}
			// 导航模式
			NaviSession.getInstance().setGuidanceMode(0);
			break;
		case PARAMS_SETTING_MODE_STANDARD:
			if (null != rbStandard) {
				rbStandard.setChecked(true);
			}
			// 导航模式
			NaviSession.getInstance().setGuidanceMode(1);
			break;
		case PARAMS_SETTING_MODE_SAFE:
			if (null != rbSafe) {
				rbSafe.setChecked(true);
			}
			// 导航模式
			NaviSession.getInstance().setGuidanceMode(2);
			break;
		}
		// Persists the mode even when no case matched.
		if (saveDb) {
			ShareUtil
					.saveInt(PARAMS_SETTING_NAVI_REPORT_MODE, mode, mapActivity);
		}
	}

	/**
	 * 
	 * @param mode
	 *            简洁/标准/安全
	 * @param tvReportMode
	 *            显示文字的TextView
	 * @param saveDb
	 *            是否保存
	 * @param isNavi
	 *            是否在导航界面
	 */
	public void saveSettingNaviReportMode(int mode, TextView tvReportMode,
			boolean saveDb, boolean isNavi) {
		// TextView variant: labels come from string resources, and the guidance-mode calls match
		// the radio-button version one for one.
		switch (mode) {
		case PARAMS_SETTING_MODE_CONCISE:
			if (null != tvReportMode) {
				tvReportMode.setText(R.string.report_concise);
			}
			// 导航模式
			NaviSession.getInstance().setGuidanceMode(0);
			break;
		case PARAMS_SETTING_MODE_STANDARD:
			if (null != tvReportMode) {
				tvReportMode.setText(R.string.report_standard);
			}
			// 导航模式
			NaviSession.getInstance().setGuidanceMode(1);
			break;
		case PARAMS_SETTING_MODE_SAFE:
			if (null != tvReportMode) {
				tvReportMode.setText(R.string.report_safe);
			}
			// 导航模式
			NaviSession.getInstance().setGuidanceMode(2);
			break;
		}

		if (saveDb) {
			ShareUtil
					.saveInt(PARAMS_SETTING_NAVI_REPORT_MODE, mode, mapActivity);
		}
	}

	/**
	 * 设置恢复默认
	 */
	public void reset() {
		// Writes defaults only to storage; nothing on the map, the session or the widgets changes
		// until the settings are read and applied again. Day/night and report mode keys are not
		// written, so those keep their stored values.
		ShareUtil.saveInt(PARAMS_SETTING_NORTH_MODE, PARAMS_SETTING_MODE_NORTH,
				mapActivity);
		ShareUtil.saveInt(PARAMS_SETTING_NORTH_MODE, PARAMS_SETTING_MODE_NORTH,
				mapActivity);
		ShareUtil.saveBoolean(PARAMS_SETTING_MAP_TMC, false, mapActivity);
		ShareUtil.saveBoolean(PARAMS_SETTING_NAVI_TMC, false, mapActivity);
		ShareUtil.saveBoolean(PARAMS_SETTING_MAP_SV, true, mapActivity);
	}

}
