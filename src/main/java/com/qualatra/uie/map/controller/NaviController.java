/*
 * Drives turn-by-turn navigation for the map screen by wrapping the NaviSession singleton: it
 * plans routes, starts, pauses and ends real or simulated guidance, and turns session events into
 * map drawing and panel updates. Most UI actions go to the MapPresenter when one is set and
 * otherwise to the MapActivity, so many helpers have two parallel branches. initNavi must run
 * before the other calls, because most methods use mNaviSession directly. Planning flows from
 * route_plan through event 3 (the route list is shown), then takeSelectedRoute, then event 14,
 * which starts navigation or simulation depending on the isAutoNavi and isAutoSimulation flags.
 * TTS callbacks are also received here, where spoken phrases are merged and replayed through the
 * app's own player.
 */
package com.qualatra.uie.map.controller;

import android.media.AudioManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.ellaza.mapdal.GpsTracker;
import com.ellaza.mapdal.PoiFavorite;
import com.ellaza.mapdal.TTSManager;
import com.ellaza.navi.ArrowInfo;
import com.ellaza.navi.CameraSystem;
import com.ellaza.navi.Eta;
import com.ellaza.navi.ExpandView;
import com.ellaza.navi.NaviLaneCollection;
import com.ellaza.navi.NaviSession;
import com.ellaza.navi.NaviSessionData;
import com.ellaza.navi.NaviSessionParams;
import com.ellaza.navi.NaviSpeaker;
import com.ellaza.navi.RouteBase;
import com.ellaza.navi.RouteCollection;
import com.ellaza.navi.RoutePlan;
import com.ellaza.navi.RouterErrorInfo;
import com.ellaza.navi.SmoothNaviData;
import com.ellaza.navi.SpeedingReporter;
import com.ellaza.navi.TmcOptions;
import com.ellaza.poiquery.PoiFavoriteInfo;
import com.qualatra.uie.R;
import com.qualatra.uie.base.map.MapConfig;
import com.qualatra.uie.base.map.NIMapView;
import com.qualatra.uie.base.navi.NaviSetting;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.map.ui.MapPresenter;
import com.qualatra.uie.map.view.NaviLineOverlay;
import com.qualatra.uie.map.view.page.NaviRouteView;
import com.qualatra.uie.tools.AppInfo.AppInfoUtil;
import com.qualatra.uie.tools.LogUtil;
import com.qualatra.uie.tools.TimeUtils;
import com.qualatra.uie.tools.log.LogUtils;

/**
 * 导航控制
 */
public class NaviController implements GpsTracker.GPSEventHandler, TTSManager.TTSPlayerListener,
		NaviSession.EventHandler {

	private static final String TAG = "NaviController";

	/**
	 * Singleton session assigned in initNavi; it stays null until then, and most methods call it
	 * without a null check, so initNavi (usually via NativeEnvironmentInit) must come first.
	 */
	public NaviSession mNaviSession = null;
	private MapActivity mapActivity;

	/**
	 * True while a simulated drive is running; startSimulation sets it and startNavi clears it,
	 * and resetNaviInfo reads it to decide whether to throttle panel refreshes.
	 */
	public boolean isSimulation = false;
	/**
	 * Gate for onPlayTTSText: when false, every phrase from the engine is ignored; startNavi and
	 * startSimulation set it back to true.
	 */
	public boolean isPlayNaviText = true;

	/**
	 * Cleared on GPS event 1 (signal lost) only outside simulation, and set again on event 0.
	 */
	public boolean isGPSConnection = true;
	// 选中的路线索引
	public int selectedRouteIndex = 0;

	// 播报延迟的导航结束语音
	private Handler naviHandler = new Handler() {
		// Message 1 carries the String to speak in msg.obj and hands it to playTxt; other codes
		// are ignored. The no-argument Handler is bound to the looper of the thread that builds
		// this controller.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					String text = (String) msg.obj;
					playTxt(text);
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Holds the most recent runnable built by delayEndNavi, so removeDelayEndNavi has something to
	 * remove.
	 */
	private Runnable delayEndNaviRunnable = null;

	// 是否在线模式
	private final boolean online = MapConfig.online;

	public NaviController(MapActivity mapActivity) {
		this.mapActivity = mapActivity;
	}

	////////////////////////////////////////////////////////
	private boolean bManualEndNavi = true;
	/**
	 * Event 14 sets this to false whenever it starts simulation or navigation by itself.
	 */
	public void isManualEndNavi(boolean bManualEndNavi) {
		this.bManualEndNavi = bManualEndNavi;
	}

	/**
	 * Simulation speed cycles between SPEED_LIMIT_MIN and SPEED_LIMIT_MAX in steps of
	 * SPEED_CHANGE_STEP; see setSimulationSpeed for the wrap-around.
	 */
	private final float SPEED_LIMIT_MAX = 5.0f;
	private final float SPEED_LIMIT_MIN = 1.0f;
	private final float SPEED_CHANGE_STEP = 1.0f;
	/**
	 * The label shown by setSimulationDefaultSpeed; it must match the speed of 2 that the method
	 * sets.
	 */
	private final String SPEED_DEFAULT = "2X";

	/**
	 * Route endpoints read by route_plan, startSimulation and setNaviStartEndPointIcon; both must
	 * be non-null before planning or drawing start and end marks.
	 */
	public PoiFavorite start = null;
	public PoiFavorite end = null;

	/**
	 * Multiplier that startSimulation passes to the session; setSimulationSpeed reloads it from
	 * the session before stepping, so this field follows the session value.
	 */
	float speed = 1.0f;

	/**
	 * Reset to -1 each time navigation or simulation starts.
	 */
	public int lastTurnId = -1;

	/**
	 * Seconds left as last read from the Eta by getRemainingTime.
	 */
	private int remainingTime = 0;
	/**
	 * Wall-clock base in milliseconds for getArriveTime; getRemainingTime refreshes it at the same
	 * moment it reads the remaining time, so the two values match.
	 */
	private long currSysTime = 0;
	/**
	 * Time of the last throttled panel refresh in resetNaviInfo, used to space updates at least
	 * 1000 ms apart.
	 */
	private long timeMillis = 0;

	private static final int UPDATE_NAVI_INFO_INTERVAL = 1 * 1000;
	/**
	 * Static, so every controller instance shares one Eta; getRemainingTime creates it lazily if
	 * initNavi has not done so.
	 */
	public static Eta eta;

	// 起点、终点和三个途经点
	public static final int TYPE_START = 0;
	public static final int TYPE_END = 1;
	public static final int TYPE_PAST1 = 2;
	public static final int TYPE_PAST2 = 3;
	public static final int TYPE_PAST3 = 4;

	/**
	 * Selects which slot resetRouteInfo, resetRouteInfoByLocation and resetRouteInfoByHome write:
	 * TYPE_START, TYPE_END, or waypoints TYPE_PAST1..3 mapped to addList[0..2]; any other value
	 * makes those methods do nothing.
	 */
	public int routePointSetType = 0;

	public int routeWayIndex = 0;

	/**
	 * Reports false when no session exists instead of failing.
	 */
	public boolean getSimulationPause(){
		if (this.mNaviSession != null) {
			return this.mNaviSession.isSimulationPaused();
		}
		return false;
	}

	public PoiFavorite getStart() {
		return start;
	}
	public void setStart(PoiFavorite start) {
		this.start = start;
	}

	public PoiFavorite getEnd() {
		return end;
	}
	public void setEnd(PoiFavorite end) {
		this.end = end;
	}

	public NaviSetting getmNaviSetting() {
		return mNaviSetting;
	}
	public void setmNaviSetting(NaviSetting mNaviSetting) {
		this.mNaviSetting = mNaviSetting;
	}

	public boolean isAutoNavi() {
		return isAutoNavi;
	}
	public void setAutoNavi(boolean isAutoNavi) {
		this.isAutoNavi = isAutoNavi;
	}

	public boolean isAutoSimulation() {
		return isAutoSimulation;
	}
	public void setAutoSimulation(boolean isAutoSimulation) {
		this.isAutoSimulation = isAutoSimulation;
	}

	////////////////////////////////////////////////////////
	private MapPresenter mapPresenter;

	public void setMapPresenter(MapPresenter mapPresenter) {
		this.mapPresenter = mapPresenter;
	}

	private boolean isFromAppNotEndNaviSound = false;

	public void setFromAppNotEndNaviSound(boolean isFromAppNotEndNaviSound) {
		this.isFromAppNotEndNaviSound = isFromAppNotEndNaviSound;
	}

	/**
	 * Winds the session down without clearing the map: a running simulation is ended, and live
	 * guidance that is not paused has its routing cancelled and is paused. Unlike stopNavi, the
	 * route and the map state are left in place.
	 */
	public void resetInit() {
		if (mNaviSession != null && mNaviSession.isInited()) {
			if (mapActivity.naviController != null) {
				if (mNaviSession.isInSimulation()) {
					mNaviSession.endSimulation();
				} else {
					// 若在导航状态
					if (!mNaviSession.isNaviPaused()) {
						mNaviSession.cancelRouting();
						// 暂停导航
						mNaviSession.pauseNavi();
					}
				}
			}
		}
	}

	/**
	 * Runs initNavi only once, guarded by the inited flag. Only a testAppDpi of 1 registers this
	 * controller as the TTS listener, which is what makes onPlayTTSText and the other TTS
	 * callbacks reach this class.
	 */
	public void NativeEnvironmentInit(int testAppDpi) {
		if (!inited) {
			initNavi();
		}

		if (testAppDpi == 1) {
			// 添加语音播报监听
			TTSManager.setListener(this);
		} else {
			TTSManager.setListener(null);
		}

		// 设置音频焦点丢失策略
		TTSManager.setFocusLossStrategy(1);
	}

	public void removeDelayEndNavi() {
		naviHandler.removeCallbacks(delayEndNaviRunnable);
	}


	///////////////////////////////////////////////////////////
	public void route_plan() {
		// The map state is saved first so the view can be restored after simulation or planning
		// changes zoom and center.
		getInvalidMap().backupMapStateBeforeSimulation();

		RoutePlan rp = new RoutePlan();
		rp.setStartPoint(this.start);
		rp.setEndPoint(this.end);

		// The destination is added to history before planning, so it is recorded even if routing
		// later fails.
		mapActivity.favoriteController.insertHistory(this.end);

		// 设置途经点
		if (addList[0] != null) {
			rp.addWayPoint(addList[0]);
		}
		if (addList[1] != null) {
			rp.addWayPoint(addList[1]);
		}
		if (addList[2] != null) {
			rp.addWayPoint(addList[2]);
		}

		// 设置避免道路类型
		if (mNaviSetting.ismAvoidHighway()) {
			rp.setAvoidRoadType(1);
		}
		if (mNaviSetting.ismAvoidSailingRoute()) {
			rp.setAvoidRoadType(4);
		}
		if (mNaviSetting.ismAvoidToll()) {
			rp.setAvoidRoadType(2);
		}

		rp.setRule(mNaviSetting.getmRouteRule());

		boolean useTmc = false;
		rp.setUseTmc(useTmc);

		int routeMethod = 2;

		// The result arrives asynchronously through onNaviSessionEvent: code 3 brings the route
		// list, code 5 an error.
		mNaviSession.startRoute(rp, routeMethod);

		// Starts a 30 s timeout; event codes 3, 4, 5 and 6 cancel it, and if none arrives in time
		// onFinish cancels routing and shows a toast.
		startCalcRouteDownTimer();
	}

	/**
	 * Prefers the presenter's map view, but only once it reports isLoad; otherwise falls back to
	 * the activity's map view, so callers always draw on a map that exists.
	 */
	private NIMapView getInvalidMap() {
		NIMapView mMapView = null;
		if (mapPresenter != null && mapPresenter.mMapView != null && mapPresenter.mMapView.isLoad) {
			mMapView = mapPresenter.mMapView;
		} else {
			mMapView = mapActivity.mMapView;
		}

		return mMapView;
	}

	////////////////////////////////////////////////////////
	// 开始导航
	public void startNavi() {
		// Re-enables speech and drops any pending end-of-navigation announcement before switching
		// the UI to guidance.
		this.isPlayNaviText = true;

		LogUtils.v(TAG,
				"startNavi start==");

		removeDelayEndNavi();

		lastTurnId = -1;
		this.isSimulation = false;

		viewChangeUI(19);

		// 需要从手动起点模式返回到导航模式
		mNaviSession.endManeualStartState();

		if (mapActivity.locationController != null) {
			mapActivity.locationController.changeGpsLocationMode(true);
		}

		// 若在暂停状态开始导航则恢复导航状态
		if (mNaviSession.isNaviPaused()) {
			mNaviSession.resumeNavi();

			NIMapView mMapView = getInvalidMap();

			mMapView.setCarLocked(true);
		}

	}

	/**
	 * Forwards a page index to the presenter when set, otherwise to the activity; this class uses
	 * indices 19, 23 and 34.
	 */
	private void viewChangeUI(int index) {
		LogUtils.v(TAG,
				"viewChangeUI index==" + index);

		if (mapPresenter != null) {
			mapPresenter.viewChange(index);
		} else {
			mapActivity.viewChange(index);
		}
	}

	/**
	 * Removes the route from the session, then resets the map's navigation state and clears
	 * speed-camera marks in whichever UI is active.
	 */
	private void resetMapState() {
		mNaviSession.removeRoute();
		if (getInvalidMap() != null) {
			getInvalidMap().resetNaviMapStatus();

			if (mapPresenter != null) {
				mapPresenter.mainMapView.drawCameras(null);
			} else {
				mapActivity.mainMapView.drawCameras(null);
			}
		}
	}

	/**
	 * 停止模拟导航
	 */
	public void stopSimulation() {
		// 若在模拟导航状态，停止导航
		mNaviSession.endSimulation();
		// Runs after endSimulation so the route and map overlays are cleared once the session has
		// stopped.
		resetMapState();
	}

	/**
	 * 暂停模拟导航
	 */
	public void pauseSimulation() {
		// 若在模拟非导航状态，暂停模拟导航
		if (!mNaviSession.isSimulationPaused()) {
			mNaviSession.pauseSimulation();
		}
	}

	/**
	 * 恢复模拟导航
	 */
	public void resumeSimulation() {
		// 若在模拟暂停状态,恢复模拟导航
		if (mNaviSession.isSimulationPaused()) {
			mNaviSession.resumeSimulation();
		}
	}

	/**
	 * 停止导航
	 */
	public void stopNavi() {
		// 若在导航状态
		if (!mNaviSession.isNaviPaused()) {
			mNaviSession.cancelRouting();
			// 暂停导航
			mNaviSession.pauseNavi();
		}

		resetMapState();
	}

	public void cancelRoute() {
		// Safe to call before initialization; it does nothing until the session reports isInited.
		if (mNaviSession != null && mNaviSession.isInited()) {
			mNaviSession.cancelRouting();
		}
	}

	/**
	 * Reached from the exit button and from session events 7 (arrival) and 17 (simulation ended).
	 * The isAutoSimulation flag, not the session state, decides whether to stop the simulation and
	 * show page 23, or to stop navigation and return to the main map.
	 */
	public void endNavi() {
		closeExitNaviDialog();

		if (isAutoSimulation()) {
			stopSimulation();
			viewChangeUI(23);
		} else {
			stopNavi();
			if (mapPresenter != null) {
				mapPresenter.exitNaviToMap();
				mapPresenter.resetMainMap();
			} else {
				mapActivity.exitNaviToMap();
				mapActivity.resetMainMap();
			}
		}

		// The GPS location mode is switched back for both branches; startNavi turns it on.
		if (mapActivity.locationController != null) {
			mapActivity.locationController.changeGpsLocationMode(false);
		}
	}

	/**
	 * 开始模拟导航
	 */
	public void startSimulation() {
		this.isPlayNaviText = true;

		removeDelayEndNavi();

		lastTurnId = -1;
		this.isSimulation = true;
		// Without both endpoints nothing happens except the flag changes above, because the car is
		// placed on start.pos.
		if (start != null && end != null) {
			LogUtils.v(TAG,
					"startSimulation startPoint ==" + start.toString() + " endPoint " + end.toString());

			viewChangeUI(19);

			// Current speech is stopped and the car is put at the start point and centered before
			// the session begins moving it; the stored speed multiplier is then applied.
			NaviSpeaker.stop();
			NIMapView mMapView = getInvalidMap();
			mMapView.lockCar(true);
			mMapView.setCarPosition(start.pos, true);
			mMapView.getMapRenderer().setWorldCenter(start.pos);
			mNaviSession.startSimulation();
			mNaviSession.setSimulationSpeed(speed);
		}
	}


	/****************************************
	 *
	 * 导航详情
	 *
	 ***************************************/
	public void setSimulationDefaultSpeed(TextView simulateNaviSpeedTv) {
		// Does nothing when there is no session or no label; otherwise the label and the session
		// both get the default speed of 2.
		if (mNaviSession != null && simulateNaviSpeedTv != null) {
			// 设置默认2倍
			String txt = SPEED_DEFAULT;
			simulateNaviSpeedTv.setText(txt);
			speed = 2;

			mNaviSession.setSimulationSpeed(speed);
		}
	}

	public void setSimulationSpeed(TextView simulateNaviSpeedTv) {
		// Reads the current speed from the session and steps it up by 1 until it reaches 5, after
		// which it wraps to 1. For example, from 2X, presses give 3X, 4X, 5X, 1X, 2X; the label
		// drops any fraction through the int cast.
		speed = mNaviSession.getSimulationSpeed();

		if (speed < SPEED_LIMIT_MAX) {
			speed += SPEED_CHANGE_STEP;
		} else {
			speed = SPEED_LIMIT_MIN;
		}

		String txt = (int)speed + "X";

		mNaviSession.setSimulationSpeed(speed);

		if (simulateNaviSpeedTv != null) {
			simulateNaviSpeedTv.setText(txt);
		}
	}

	/**
	 * Lazily creates the Eta, stamps currSysTime and returns the seconds left, so getArriveTime
	 * can add them to the same base time.
	 */
	private int getRemainingTime() {
		if (eta == null) {
			eta = new Eta();
		}

		currSysTime = System.currentTimeMillis();
		int time = eta.getRemainingTime();

		return time;
	}

	/****************************************
	 *
	 * 导航回调
	 *
	 ***************************************/
	@Override
	public void onNaviSessionEvent(int eventCode, Object info) {
		//观察者接收路径规划各个状态
		switch (eventCode) {
			// Most codes only log; only codes 3 to 8, 14, 17, 21, 22, 27, 28, 31, 33 and 57 change
			// state or UI.
			case 1: // 开始算路
				LogUtils.v(TAG,
						"UIE COME 开始算路");
				break;
			case 2:// 开始重算路
				LogUtils.v(TAG,
						"UIE COME 开始重算路");
				break;
			case 3:// 算路成功，info 是 RouteCollection
				LogUtils.v(TAG,
						"UIE COME routeComplete");

				cancelCalcRouteDownTimer();

				RouteCollection rc = (RouteCollection) info;
				// The collection is kept because takeSelectedRoute, addRouteDetailList and the
				// setRouteRoad*Text methods read it after the user picks a route.
				routeCollection = rc;

				goRouteComplete(rc);
				break;
			case 4:// 重新规划成功，info 是 RouteBase
				RouteBase rb = (RouteBase) info;
				// Reroute success clears the speaking flag so the next phrase from onPlayTTSText
				// can be played right away.
				isplayText = false;

				cancelCalcRouteDownTimer();

				// 更新RouteBase参数
				if (rb != null) {
					// 刷新路线的路况信息
					rb.enableTmcColors(true);
					// 更新路径
					mNaviSession.takeRoute(rb);
				}
				// 更新剩余时间距离
				getRemainingTime();

				LogUtils.v(TAG,
						"UIE COME 重新规划成功");
				break;
			case 5: // 算路失败，info 是 RouterErrorInfo

				// The routing dialog is closed and the timeout cancelled before the error is
				// handled, so the failure toast does not compete with them.
				closeDialog();

				cancelCalcRouteDownTimer();

				RouterErrorInfo err = (RouterErrorInfo) info;
				if (err != null) {
					goRouteFailed(err.errCode);
				}
				break;

			case 6:// 路线重规划失败
				LogUtils.v(TAG,
						"UIE COME 路线重规划失败");
				cancelCalcRouteDownTimer();
				showRerouteFailDialog();
				break;
			case 7:
				LogUtils.v(TAG,
						"UIE COME 到达目的地 destArrived ...");
				// Arrival ends navigation through the same path as the exit button.
				endNavi();
				break;
			case 8:
				// Per-update guidance data: it refreshes the car track, the panels and the
				// cameras, then the expand view.
				NaviSessionData data = (NaviSessionData) info;

				setNaviTrack(data);
				updateExpandView();
				break;
			case 9:
				LogUtils.v(TAG,
						"UIE COME 路线计算中 ...");
				break;
			case 10: // 取消算路
				LogUtils.v(TAG,
						"UIE COME 取消算路");
				break;
			case 11:// 取消重算路
				LogUtils.v(TAG,
						"UIE COME 取消重算路");
				break;
			case 12: // 手动起点模式开始
				LogUtils.v(TAG,
						"UIE COME 手动起点模式开始");
				break;
			case 13:
				LogUtils.v(TAG,
						"UIE COME 手动起点模式结束");
				break;
			case 14: // 新路线已采用
				LogUtils.v(TAG,
						"UIE COME newRouteTaken  ");
				// The route that was just taken is drawn, and the auto flags set by doStartNavi or
				// takeSelectedRoute decide whether simulation, guidance or nothing follows.
				getInvalidMap().setRoute(mNaviSession.getRoute(), true);
				if (isAutoSimulation) {
					startSimulation();
					isManualEndNavi(false);
				} else if (isAutoNavi) {
					startNavi();
					setNaviDefInfo();
					isManualEndNavi(false);
				}
				break;
			case 15:// 偏航
				LogUtils.v(TAG,
						"UIE COME 偏航");
				break;
			case 16:// 模拟导航开始
				LogUtils.v(TAG,
						"UIE COME 模拟导航: ");
				break;
			case 17:// 结束模拟导航
				LogUtils.v(TAG,
						"UIE COME 结束模拟导航: ");
				endNavi();
				break;
			case 18: // 错误码
				// Unboxes the Integer payload; a null info would throw here.
				int errorCode = (int) info;
				LogUtils.v(TAG,
						"UIE COME 错误码: " + errorCode);
				break;
			case 19: // 到达途经点
				int index = (Integer) info;
				LogUtils.v(TAG,
						"UIE COME 已经到达第" + index + "个途径点");
				break;
			case 21:// 声音开始
				LogUtils.v(TAG,
						"UIE COME 声音开始: ");
				goNaviSoundBegin();
				break;
			case 22:// 声音结束
				LogUtils.v(TAG,
						"UIE COME 声音结束: ");
				goNaviSoundEnd();
				break;
			case 23:// 根据TMC发现一条比当前路线更优的路线
				LogUtils.v(TAG,
						"UIE COME 根据TMC发现一条比当前路线更优的路线");
				break;
			case 27:// 有新的箭头可以显示
				ArrowInfo arrowInfo = (ArrowInfo) info;
				LogUtils.v(TAG,
						"UIE COME newArrow");
				getInvalidMap().drawArrow(arrowInfo);
				break;
			case 28:// 箭头消失
				getInvalidMap().delArrow();
				break;
			case 31:// 有新的车道信息可以显示
				LogUtils.v(TAG,
						"UIE COME 有新的车道信息可以显示");
				NaviLaneCollection nlc = (NaviLaneCollection) info;

				LanesInformation(nlc);

				break;

			case 33:// 路线上的TMC信息更新
				LogUtils.v(TAG,
						"路线上的TMC信息更新,此时data是一个RouteBase对象");

				LogUtils.d("zyzyzy", " routeTmcUpdated ===================");
				RouteBase routeBase = (RouteBase) info;
				if (routeBase != null && routeBase.getTmcTime() != null) {
					LogUtils.d("zyzyzy", " routeTmcUpdated ==================="+routeBase.getTmcTime().toString());
				}
				// 更新剩余时间距离
				getRemainingTime();

				break;
			// Smooth-tracking updates move the car marker between regular guidance updates.
			case 57: // 平滑导航，info 是 SmoothNaviData类型
				SmoothNaviData smoothNaviData = (SmoothNaviData)info;
				setsmoothTracking(smoothNaviData);
				break;
			default:
				break;
		}
	}



	/**
	 * 初始化
	 */
	public void initNavi() {
		// Settings come from the NaviSetting singleton; route_plan reads avoidance options and the
		// rule from it.
		mNaviSetting = NaviSetting.getInstance();

		NaviSessionParams params = new NaviSessionParams();
		params.modules = 639;

		// 初始化驾驶提醒扩展视图高度
		params.expandViewHeight = 512;
		// 初始化驾驶提醒扩展视图宽度
		params.expandViewWidth = 512;

		// 小字体
		params.expandViewSmallFontSize = 22;
		// 大字体
		params.expandViewBigFontSize = 30;

		// 开启路口扩展图
		params.enableOnlineJunctionView = true;
		// 允许控制精灵的GPS来计算车辆位置
		params.useNaviCoreGPS = true;
		// 允许进入隧道时预测车辆位置
		params.allowTunnelGpsPredicting = true;
		// 不使用OBD预测车辆位置
		params.allowObdGpsPredicting = false;

		// 算路完成后不自动采用算路结果，需调用NaviSession.takeRoute()
		params.autoTakeRoute = false;
		// 指示是否进行自动重算路，为true的时候，如果在行驶过程中偏离导航路线则会自动进行重算路
		params.autoReroute = true;

		// 开启路口扩展图
		params.enableOnlineJunctionView = true;

		mNaviSession = NaviSession.getInstance();

		try {
			mNaviSession.init(mapActivity.getApplicationContext(), this,
					params);

			TTSManager.setFocusLossStrategy(1);
			// 初始化导航duration值
			TTSManager.setDurationHint(3);

			eta = new Eta();

			// 注册GPS信号监听
			GpsTracker.getInstance().registerGpsTrackerListener(this, null);

			// The session is paused right after init, so it stays idle until startNavi resumes it.
			mNaviSession.pauseNavi();
			// 关闭GPS语音提示
			mNaviSession.enableGpsVoice(false);

			// 地图数据和交通数据的加载模式设置,本地或在线
			mNaviSession.setDataPreference(online ? 3 : 2);

			// 设置语音播报过滤器
			mNaviSetting.setRouteDirectionsFlag(0);

			// 设置导航开始时的语音播报模式
			mNaviSession.setNaviStartVoiceMode(0);

			// 设置路线算路方式
			mNaviSetting.setRouteMethod(2);
			// 导航播报模式
			mNaviSession.setGuidanceMode(getGuidanceMode());

			TmcOptions tmcOptions = mNaviSession.getTmcOptions();
			// Rebuilds the TMC options while keeping the current rerouteCheckInterval; the first
			// and third arguments are fixed.
			mNaviSession.setTmcOptions(new TmcOptions(true, tmcOptions.rerouteCheckInterval, 300));

			// 查询模式设置
			mNaviSetting.setPoiQueryMode(online ? 0 : 1);

			naviLineOverlay = new NaviLineOverlay();

			// 初始化超速报警模块，使用之前必须先调用该方法
			SpeedingReporter.init();
			// 启动超速报警模块
			SpeedingReporter.enable(true);
			// 模拟导航时关闭超速报警
			SpeedingReporter.enableInSimulation(false);
			// 设置超速报警策略
			SpeedingReporter.setStrategy(1);

		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.e(TAG,
					e);
		}

		// Set after the try block, so it becomes true whether or not the calls above succeeded;
		// NativeEnvironmentInit relies on it to call initNavi only once.
		inited = true;
	}

	private boolean inited = false;

	/**
	 * Uses the report mode from the settings controller when there is one, otherwise falls back to
	 * 2.
	 */
	private int getGuidanceMode() {
		int mode = 2;
		if (mapActivity.settingController != null) {
			mode = mapActivity.settingController.getNaviReportMode();
		}

		return mode;
	}


	/****************************************
	 *
	 * 增加其他监听
	 *
	 ***************************************/
	private RouteBase routeBase;

	/**
	 * Dismisses whichever dialog the active UI shows, and only if it is showing.
	 */
	private void closeDialog() {
		if (mapPresenter != null) {
			if (mapPresenter.dialogView != null && mapPresenter.dialogView.isShowing()) {
				mapPresenter.dialogView.dismiss();
			}
		} else {
			if (mapActivity.mDialog != null && mapActivity.mDialog.isShowing()) {
				mapActivity.mDialog.dismiss();
			}
		}
	}

	/**
	 * Hides the exit-navigation prompt; on the presenter side this is the function view rather
	 * than a dialog.
	 */
	private void closeExitNaviDialog() {
		if (mapPresenter != null) {
			if (mapPresenter.functionView != null && mapPresenter.functionView.isShow()) {
				mapPresenter.functionView.hideViewToHU();
			}
		} else {
			if (mapActivity.exitNaviDialog != null && mapActivity.exitNaviDialog.isShowing()) {
				mapActivity.exitNaviDialog.dismiss();
			}
		}
	}

	/**
	 * Shows the route plan page, draws all routes with route 0 highlighted, and starts the plan
	 * view's countdown. isNeedZoomOut is set first so resetRoutes applies its extra zoom-out once.
	 */
	private void goRouteComplete(RouteCollection rc) {
		closeDialog();

		cancelCalcRouteDownTimer();

		if (mapPresenter != null) {
			viewChangeUI(34);
			isNeedZoomOut = true;
			// 规划成功
			resetRoutes(rc, 0);

			mapPresenter.routePlanView.setRouteSchemeLines(rc.num, 0);
			mapPresenter.routePlanView.setRouteRoadText();

			if (mapPresenter != null) {
				mapPresenter.mMapView.backupMapStateBefore();
			}
			mapPresenter.routePlanView.initDownTimer();
			mapPresenter.routePlanView.startDownTimer();
		} else {
			viewChangeUI(34);
			isNeedZoomOut = true;
			resetRoutes(rc, 0);

			mapActivity.routePlanView.setRouteSchemeLines(rc.num, 0);
			mapActivity.routePlanView.setRouteRoadText();

			mapActivity.routePlanView.initDownTimer();
			mapActivity.routePlanView.startDownTimer();
		}
	}

	private void goRouteFailed(int errCode) {
		String msg = null;

		// The message is only written to the log; the user always sees the same generic toast, and
		// unknown codes log a null message.
		switch (errCode) {
			case 0:
				msg = "没有错误信息";
				break;
			case 1:
				msg = "起点和终点距离太近";
				break;
			case 2:
				msg = "设置起点失败";
				break;
			case 3:
				msg = "设置终点失败";
				break;
			case 4:
				msg = "路线计算失败";
				break;
			case 5:
				msg = "缺少途径省份数据";
				break;
			case 6:
				msg = "没有足够的内存可以使用";
				break;
			case 7:
				msg = "网络连接错误";
				break;
			case 8:
				msg = "起点所在位置没有数据";
				break;
			case 9:
				msg = "重点所在位置没有数据";
				break;
			case 10:
				msg = "途经点所在位置没有数据";
				break;
			case 11:
				msg = "起点所在位置数据授权错误";
				break;
			case 12:
				msg = "终点所在位置数据授权错误";
				break;
			case 13:
				msg = "途经点所在位置数据授权错误";
				break;
			default:
				break;
		}

		LogUtil.saveLog(TAG,
				"UIE COME 算路失败，错误码: " + errCode + ", 错误信息: " + msg);

		showToast("路线规划失败。");
	}

	private void showToast(String msg) {
		// Empty messages are dropped and never shown.
		if (!AppInfoUtil.isEmpty(msg)) {
			if (mapPresenter != null) {
				mapPresenter.showToastDialog(msg, true);
			} else {
				mapActivity.showToast(msg);
			}
		}
	}

	private void updateExpandView() {
		// 是否显示扩展视图
		boolean shouldDisplay = ExpandView.shouldDisplay();
		// 是否需要显示打开扩展视图的按钮
		boolean shouldDisplayOpenButton = ExpandView.shouldDisplayOpenButton();

		// 扩展视图已展开
		boolean show = shouldDisplay && !shouldDisplayOpenButton;

		if (show) {
			getInvalidMap().cancelFilingMap();
			isRouteOverviewClicked = false;
		}
		if (shouldDisplay) {
			getInvalidMap().drawExpandView();
		}

		if (mapPresenter != null) {
			mapPresenter.setExpandViewVisible(shouldDisplay);
		} else {
			mapActivity.setExpandViewVisible(shouldDisplay);
		}
	}


	/**
	 * Only the activity-only setup with music connected reacts: isAbandonAudio is set so
	 * goNaviSoundEnd knows the focus was taken, and a playing track has its volume reset and focus
	 * dropped.
	 */
	private void goNaviSoundBegin() {
		if (mapPresenter == null && mapActivity.isMusicConnected) {
			LogUtils.d(TAG,
					"获取音频焦点");
			mapActivity.isAbandonAudio = true;
			if (mapActivity.isPlaying) {
				mapActivity.Player.resetAudioVolume();

				mapActivity.Player.setAbandonAudio();
			}
		}
	}

	private void goNaviSoundEnd() {
		// Acts only after a matching begin or playTxt has set isAbandonAudio, so a stray end event
		// with no begin has no effect.
		if (mapPresenter == null && mapActivity.isMusicConnected && mapActivity.isAbandonAudio) {
			LogUtils.d(TAG,
					"释放音频焦点");
			mapActivity.isAbandonAudio = false;
			if (mapActivity.isPlaying) {
				// 释放焦点操作
				if (mapActivity.Player != null) {
					mapActivity.Player.resetAudioVolume();
				}
			}
		}
	}


	/**
	 * 关闭扩展视图
	 */
	public void closeOnceExpandView() {
		// Closes the view only for this occurrence, and only when it is currently displayed.
		if (ExpandView.shouldDisplay()) {
			ExpandView.closeOnce();
		}
	}


	/**
	 * 打开扩展视图
	 */
	public void openExpandView() {
		ExpandView.open();
	}


	/**
	 * With defaultIndex -1 the first route is taken directly without drawing alternatives;
	 * otherwise all routes are drawn, the chosen one gets TMC colours and the camera fits its
	 * bounding box. Start and end icons are always set from routes[0], and an empty collection
	 * does nothing.
	 */
	public void resetRoutes(RouteCollection rc, int defaultIndex) {
		NIMapView mMapView = getInvalidMap();

		mMapView.removeLongClickPoi();
		mMapView.getMapRenderer().removeAllAnnotations();
		RouteBase[] routes = rc.routes;
		if (routes.length > 0) {
			if (defaultIndex == -1) {
				mNaviSession.takeRoute(routes[0]);
				remainingTime = getRemainingTime();
				setNaviStartEndPointIcon(routes[0]);
			} else {
				mMapView.drawRoutes(rc, defaultIndex);
				setNaviStartEndPointIcon(routes[0]);
				remainingTime = getRemainingTime();
				LogUtils.v(TAG,
						"UIE COME takeRoute  akeRoute   takeRoute  after");

				routes[defaultIndex].enableTmcColors(true);

				// Zooming out after the fit keeps the endpoints on screen; for example, the
				// activity UI first zooms out by 0.5 and, on the first draw after goRouteComplete,
				// by a further 0.1 (the presenter by 0.3), after which the flag is cleared.
				mMapView.getMapRenderer().fitWorldArea(routes[defaultIndex].getBoundingBox());
				// 刷新界面
				mMapView.zoomChange();

				// 此方法可以使路线的起点和终点都不显示在地图之外
				mMapView.getMapRenderer().zoomOut(0.5f);

				if (isNeedZoomOut) {
					if (mapPresenter != null) {
						mMapView.getMapRenderer().zoomOut(0.3f);
					} else {
						mMapView.getMapRenderer().zoomOut(0.1f);
					}
					isNeedZoomOut = false;
				}

                // 存储地图状态
				if(mapPresenter != null) {
                    mapPresenter.mMapView.backupMapStateBefore();
                }
			}
		}
	}

	/**
	 * Set by goRouteComplete and cleared by resetRoutes, so only the first draw after a new plan
	 * gets the extra zoom-out.
	 */
	public boolean isNeedZoomOut = true;

	/**
	 * Dereferences start and end, so both endpoints must be set; the presenter and activity UIs
	 * use different icon index pairs for the two marks.
	 */
	private void setNaviStartEndPointIcon(RouteBase routeBase) {
		if (naviLineOverlay != null) {
			naviLineOverlay.clear();

			naviLineOverlay.setMapRender(getInvalidMap().getMapRenderer());
			naviLineOverlay.setRouteInfo(routeBase, start, end);
		}

		if (mapPresenter != null) {
			getInvalidMap().addMark(start.displayPos,
					NAVI_START_ICON_INDEX_PRESENT, false);
			getInvalidMap().addMark(end.displayPos,
					NAVI_END_ICON_INDEX_PRESENT, false);
		} else {
			getInvalidMap().addMark(start.displayPos,
					NAVI_START_ICON_INDEX, false);
			getInvalidMap().addMark(end.displayPos,
					NAVI_END_ICON_INDEX, false);
		}

	}

	// 导航 起点，终点 ICON INDEX
	private static final int NAVI_START_ICON_INDEX = 2200;
	private static final int NAVI_END_ICON_INDEX = 2300;

	private static final int NAVI_START_ICON_INDEX_PRESENT = 22000;
	private static final int NAVI_END_ICON_INDEX_PRESENT = 23000;

	private NaviLineOverlay naviLineOverlay;
	public RouteCollection routeCollection;

	/**
	 * Toggle state for setNavingRouteOverview; updateExpandView and continueNaving reset it to
	 * false.
	 */
	private boolean isRouteOverviewClicked = false;

	public void setRouteOverviewClicked(boolean isRouteOverviewClicked) {
		this.isRouteOverviewClicked = isRouteOverviewClicked;
	}

	/**
	 * 导航状态下全览地图
	 */
	public void setNavingRouteOverview() {
		// 导航有检索路线
		if (mNaviSession.getRoute() != null && !isRouteOverviewClicked) {

			getInvalidMap().getMapRenderer().fitWorldArea(
					mNaviSession.getRoute().getBoundingBox());
			// 刷新界面
			getInvalidMap().zoomChange();

			// 此方法可以使路线的起点和终点都不显示在地图之外
			getInvalidMap().getMapRenderer().zoomOut(0.8f);

		} else {
			getInvalidMap().cancelFilingMap();
		}

		isRouteOverviewClicked = !isRouteOverviewClicked;
	}

	public void continueNaving() {
		getInvalidMap().cancelFilingMap();

		isRouteOverviewClicked = false;
	}

	/**
	 * autoSimuNavi 为 true 时模拟导航，否则全程导航
	 */
	public void takeSelectedRoute(boolean autoSimuNavi) {

		// selectedRouteIndex must be below routeCollection.num; the auto flags chosen here are
		// read by the event-14 handler once the session reports the new route as taken.
		if (mNaviSession != null && selectedRouteIndex < routeCollection.num) {

			if (autoSimuNavi) {
				setAutoNavi(false);
				setAutoSimulation(true);
			} else {// 全程导航
				setAutoNavi(true);
				setAutoSimulation(false);
			}

			mNaviSession.takeRoute(routeCollection.routes[selectedRouteIndex]);
		}
	}

	/**
	 * Rebuilds the detail list from scratch for the selected route, clearing it first so repeated
	 * calls do not duplicate items.
	 */
	public void addRouteDetailList() {
		if (routeCollection != null && routeCollection.num > 0) {
			RouteBase[] mRouteBase = routeCollection.routes;
			if (mRouteBase != null && mRouteBase.length > 0) {
				// 当前选择路径
				if (selectedRouteIndex < mRouteBase.length) {
					int num = mRouteBase[selectedRouteIndex].getDescriptionNumber();
					if (mapPresenter != null) {
						mapPresenter.routeDetailView.mRouteDetailItem.clear();
						for (int i = 0; i < num; i++) {
							mapPresenter.routeDetailView.mRouteDetailItem.add(mRouteBase[selectedRouteIndex]
									.getDescriptionItem(i, Integer.MAX_VALUE));
						}
					} else {
						mapActivity.routeDetailView.mRouteDetailItem.clear();
						for (int i = 0; i < num; i++) {
							mapActivity.routeDetailView.mRouteDetailItem.add(mRouteBase[selectedRouteIndex]
									.getDescriptionItem(i, Integer.MAX_VALUE));
						}
					}
				}
			}
		}
	}

	/**
	 * Passes the selected route to the guidance panel; it is called from event 14 right after
	 * startNavi.
	 */
	private void setNaviDefInfo() {
		RouteBase routeBase = null;
		if (routeCollection != null && routeCollection.num != 0) {
			RouteBase[] mRouteBase = routeCollection.routes;
			if (mRouteBase != null && mRouteBase.length > 0) {
				// 当前选择路径
				if (selectedRouteIndex < mRouteBase.length) {
					routeBase = mRouteBase[selectedRouteIndex];
					if (mapPresenter != null) {
						if (mapPresenter.navingView != null) {
							mapPresenter.navingView.setNaviDefInfo(routeBase);
						}
					} else {
						if (mapActivity.navingView != null) {
							mapActivity.navingView.setNaviDefInfo(routeBase);
						}
					}
				}
			}
		}
	}

	/**
	 * Route 1 needs at least one route, route 2 at least two, and route 3 exactly three; otherwise
	 * empty strings are shown. The time goes through setText, which also sizes it, while the
	 * distance is written directly.
	 */
	public void setRouteRoad1Text(TextView timeTv, TextView distanceTv) {
		String time = "";
		String distance = "";
		if (routeCollection != null && routeCollection.num > 0) {
			int re_time = routeCollection.routes[0].getEstimatedTime();
			time = AppInfoUtil.getFormatTotalTime(re_time);

			int re_length = routeCollection.routes[0].getLength();
			distance = AppInfoUtil.getFormatDistance(re_length);
		}
		setText(timeTv,
				time);
		distanceTv.setText(distance);
	}

	public void setRouteRoad2Text(TextView timeTv, TextView distanceTv) {
		String time = "";
		String distance = "";
		if (routeCollection != null && routeCollection.num >= 2) {
			int re_time = routeCollection.routes[1].getEstimatedTime();
			time = AppInfoUtil.getFormatTotalTime(re_time);

			int re_length = routeCollection.routes[1].getLength();
			distance = AppInfoUtil.getFormatDistance(re_length);
		}
		setText(timeTv,
				time);
		distanceTv.setText(distance);
	}

	public void setRouteRoad3Text(TextView timeTv, TextView distanceTv) {
		String time = "";
		String distance = "";
		if (routeCollection != null && routeCollection.num == 3) {
			int re_time = routeCollection.routes[2].getEstimatedTime();
			time = AppInfoUtil.getFormatTotalTime(re_time);

			int re_length = routeCollection.routes[2].getLength();
			distance = AppInfoUtil.getFormatDistance(re_length);
		}
		setText(timeTv,
				time);
		distanceTv.setText(distance);
	}

	/**
	 * Only in the activity UI: text holding both the hour and minute words is drawn at 15,
	 * anything else at 22, so longer durations still fit. Null views or text are skipped.
	 */
	private void setText(TextView tv, String text) {
		if (tv != null && text != null) {
			if (mapPresenter == null) {
				if (text.contains(mapActivity.getResources().getString(R.string.time_hour)) &&
						text.contains(mapActivity.getResources().getString(R.string.time_minute))) {
					tv.setTextSize(15);
				} else {
					tv.setTextSize(22);
				}
			}
			tv.setText(text);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	private void setsmoothTracking(SmoothNaviData smoothNaviData){
		NIMapView mMapView = getInvalidMap();

		if (mMapView != null && mMapView.getMapRenderer() != null && smoothNaviData != null) {
			// The car follows the smoothed position while keeping the map's current lock state.
			// North-up mode pins the map heading at 0; otherwise the map turns with the data's
			// heading.
			mMapView.setCarPositionNds(smoothNaviData.carPos, mMapView.carIsLocked());
			mMapView.setCarOriented(smoothNaviData.carHeading, false);
			if (mapActivity.isNavNorthMode()) {
				mMapView.setMapHeading(0f);
			} else {
				mMapView.setMapHeading(smoothNaviData.mapHeading);
			}
		}
	}

	private void setNaviTrack(NaviSessionData data) {
		if (data != null) {
			NIMapView mMapView = getInvalidMap();

			if (mMapView != null && mMapView.getMapRenderer() != null) {
				// Panels and view shift are refreshed only when the update carries a turn; cameras
				// are redrawn on every update. With expand data the car is shifted by 0.4 so it
				// sits off center.
				if (data.hasTurn) {
					resetNaviInfo(data);

					// 车头不在正中央
					if (isHaveExpandData())
						mMapView.getMapRenderer().setViewShift(0.4f);
					else
						mMapView.getMapRenderer().setViewShift(0.0f);
				}

				if (mapPresenter != null) {
					mapPresenter.mainMapView.drawCameras(CameraSystem.getCameras());
				} else {
					mapActivity.mainMapView.drawCameras(CameraSystem.getCameras());
				}
			}
		}
	}

	public void resetNaviInfo(NaviSessionData data) {
		// getRemainingTime must run before getArriveTime because it refreshes currSysTime, the
		// base the arrival time is added to.
		remainingTime = getRemainingTime();
		String arriValue = getArriveTime(remainingTime);

		if (mapPresenter != null) {
			if (mapPresenter.navingView != null) {
				// In simulation, when the presenter check on this line passes, refreshes are
				// limited to one per 1000 ms using timeMillis; all other cases update on every
				// call.
				if (mapPresenter.isLexus() && isSimulation) {
					if (System.currentTimeMillis() - timeMillis > 1000) {
						mapPresenter.navingView.resetNaviInfo(data, arriValue);
						timeMillis = System.currentTimeMillis();
					}
				} else {
					mapPresenter.navingView.resetNaviInfo(data, arriValue);
				}
			}
		} else {
			if (mapActivity.navingView != null) {
				mapActivity.navingView.resetNaviInfo(data, arriValue);
			}
		}
	}

	/**
	 * Adds the remaining seconds, converted to milliseconds, to currSysTime and formats the result
	 * as a clock time. For example, 600 s left with currSysTime at 14:05 gives 14点15分.
	 */
	public String getArriveTime(int remainTime) {
		String arriveTimeStr = "";

		long arriveLong = remainTime * 1000;
		arriveLong +=currSysTime;
		arriveTimeStr = TimeUtils.formatDateToString(TimeUtils.getDate(arriveLong), "HH点mm分");

		return arriveTimeStr;
	}

	private static final int PARAMS_DPI_STATUS_HU = 0x01;

	protected void LanesInformation(NaviLaneCollection nlc) {


	}

	private void showRoutingDialog() {
		if (mapPresenter != null) {
			mapPresenter.progressDialog(
					mapActivity.getString(R.string.route_plan_wait));
		} else {
			mapActivity.progressDialog(
					mapActivity.getString(R.string.route_plan_wait));
		}
	}

	/**
	 * Shows the reroute-error label on the guidance view of the active UI.
	 */
	private void showRerouteFailDialog() {
		if (mapPresenter != null) {
			mapPresenter.navingView.setRerouteErrorTvVisibility(true);
		} else {
			mapActivity.navingView.setRerouteErrorTvVisibility(true);
		}
	}

	/**
	 * Begins the plan-then-navigate flow: the routing dialog is shown, auto navigation is chosen
	 * so event 14 starts guidance, and planning runs only if both endpoints are set.
	 */
	public void doStartNavi() {
		showRoutingDialog();

		if (start != null && end != null) {
			setAutoNavi(true);
			setAutoSimulation(false);
			route_plan();
		}
	}



/**
	 * TYPE_START = 0 起点; TYPE_END = 1 终点; TYPE_PAST1 = 2 途经点1; TYPE_PAST2 = 3 途经点2; TYPE_PAST3 = 4 途经点3;
	 */
	public void resetRouteInfo(PoiFavoriteInfo poiFavoriteInfo, NaviRouteView routeDetailView) {
		// The chosen favourite fills the slot picked by routePointSetType, and its name is shown
		// in the matching field.
		switch (routePointSetType) {
			case TYPE_START:
				start = poiFavoriteInfo.fav;
				routeDetailView.setRouteText(routePointSetType, poiFavoriteInfo.fav.name);
				break;
			case TYPE_END:
				end = poiFavoriteInfo.fav;
				routeDetailView.setRouteText(routePointSetType, poiFavoriteInfo.fav.name);
				break;
			case TYPE_PAST1:
				addList[0] = poiFavoriteInfo.fav;
				routeDetailView.setRouteText(routePointSetType, poiFavoriteInfo.fav.name);
				break;
			case TYPE_PAST2:
				addList[1] = poiFavoriteInfo.fav;
				routeDetailView.setRouteText(routePointSetType, poiFavoriteInfo.fav.name);
				break;
			case TYPE_PAST3:
				addList[2] = poiFavoriteInfo.fav;
				routeDetailView.setRouteText(routePointSetType, poiFavoriteInfo.fav.name);
				break;
			default:
				break;
		}
	}

	/**
	 * TYPE_START = 0 起点; TYPE_END = 1 终点; TYPE_PAST1 = 2 途经点1; TYPE_PAST2 = 3 途经点2; TYPE_PAST3 = 4 途经点3;
	 */
	public void resetRouteInfoByLocation(NaviRouteView routeDetailView) {

		// Does nothing without a current location; otherwise builds a point whose route and
		// display positions are both the location.
		if (mapActivity.locationPoint != null) {
			PoiFavorite poi = new PoiFavorite();
			poi.pos = mapActivity.locationPoint;
			poi.displayPos = mapActivity.locationPoint;
			poi.name = mapActivity.getResources().getString(R.string.mylocation);
			switch (routePointSetType) {
				case TYPE_START:
					start = poi;
					routeDetailView.setRouteText(routePointSetType, "我的位置");
					break;
				case TYPE_END:
					end = poi;
					routeDetailView.setRouteText(routePointSetType, "我的位置");
					break;
				case TYPE_PAST1:
					addList[0] = poi;
					routeDetailView.setRouteText(routePointSetType, "我的位置");
					break;
				case TYPE_PAST2:
					addList[1] = poi;
					routeDetailView.setRouteText(routePointSetType, "我的位置");
					break;
				case TYPE_PAST3:
					addList[2] = poi;
					routeDetailView.setRouteText(routePointSetType, "我的位置");
					break;
				default:
					break;
			}
		}
	}

	public void resetRouteInfoByHome(PoiFavorite departPt, NaviRouteView routeDetailView) {
		// Same slot mapping as resetRouteInfo, using the given point directly.
		switch (routePointSetType) {
			case TYPE_START:
				start = departPt;
				routeDetailView.setRouteText(routePointSetType, departPt.name);
				break;
			case TYPE_END:
				end = departPt;
				routeDetailView.setRouteText(routePointSetType, departPt.name);
				break;
			case TYPE_PAST1:
				addList[0] = departPt;

				routeDetailView.setRouteText(routePointSetType, departPt.name);
				break;
			case TYPE_PAST2:
				addList[1] = departPt;

				routeDetailView.setRouteText(routePointSetType, departPt.name);
				break;
			case TYPE_PAST3:
				addList[2] = departPt;

				routeDetailView.setRouteText(routePointSetType, departPt.name);
				break;
			default:
				break;
		}
	}

	/**
	 * Swaps the endpoints and refreshes both fields; an empty side shows the input hint in the
	 * history text colour, a filled side shows the point's name in white.
	 */
	public void exchangeStartEnd(TextView route_start_et, TextView route_end_et) {
		PoiFavorite temp = start;
		start = end;
		end = temp;

		if (start == null) {
			route_start_et.setText(mapActivity.getText(R.string.input_start));
			route_start_et.setTextColor(mapActivity.getResources().getColor(R.color.search_history_txt));
		} else {
			route_start_et.setText(start.name);
			route_start_et.setTextColor(mapActivity.getResources().getColor(R.color.white));
		}
		if (end == null) {
			route_end_et.setText(mapActivity.getText(R.string.input_end));
			route_end_et.setTextColor(mapActivity.getResources().getColor(R.color.search_history_txt));
		} else {
			route_end_et.setText(end.name);
			route_end_et.setTextColor(mapActivity.getResources().getColor(R.color.white));
		}
	}

	/**
	 * Returns false until the session exists and is initialized.
	 */
	public boolean isInSimulation() {
		boolean isSimulateion = false;
		if (this.mNaviSession != null && this.mNaviSession.isInited()) {
			isSimulateion = this.mNaviSession.isInSimulation();
		}

		return isSimulateion;
	}

	/**
	 * True when the expand view is showing or could be opened; setNaviTrack uses this to shift the
	 * car off center.
	 */
	public boolean isHaveExpandData() {
		boolean shouldDisplay = ExpandView.shouldDisplay();
		boolean shouldDisplayOpenButton = ExpandView.shouldDisplayOpenButton();
		return shouldDisplay || shouldDisplayOpenButton;
	}

	public void clearNaviLineOverlay() {
		if (naviLineOverlay != null) {
			naviLineOverlay.clear();
		}
	}

	////////////////////////////////////////////////////////////////////////////

	@Override
	public void onGPSEvent(int eventCode, Object info) {
		// Signal loss during simulation is ignored, so the flag reflects only real drives.
		switch (eventCode) {
			case 0: // GPS已连接
				isGPSConnection = true;
				break;
			case 1: // GPS信号丢失
				if (!mNaviSession.isInSimulation()) {
					isGPSConnection = false;
					LogUtil.saveLogTest(TAG,
							"丢失gps信号... disconnected");
				}
				break;
			default:
				break;
		}
	}

	////////////////////////////////////////////////////////////////////////////
	private boolean isAutoNavi = false; // 是否自动导航
	private boolean isAutoSimulation = false;// 是否自动模拟导航
	/**
	 * Waypoint slots 0 to 2, filled by the resetRouteInfo* methods and read in order by
	 * route_plan.
	 */
	public PoiFavorite[] addList = new PoiFavorite[3];
	private NaviSetting mNaviSetting = null;// 设置管理

	private CountDownTimer timer = null;

	/**
	 * Phrase buffer assembled by onPlayTTSText from consecutive engine callbacks.
	 */
	private String ttsText = "";
	/**
	 * True once playTxt has started speech; while it is true, onPlayTTSText does not start another
	 * phrase and delayEndNavi keeps waiting.
	 */
	public boolean isplayText = false;

	/**
	 * The presenter branch stores a comma-padded copy in ttsText but speaks the raw text; the
	 * activity branch plays on the music stream and takes audio focus in the same way as
	 * goNaviSoundBegin.
	 */
	private void playTxt(String text) {

		if (mapPresenter != null) {
			isplayText = true;
			String textToSpeaker = ", , , , , , ," + text + ", , , , , , ,";
			ttsText = textToSpeaker;

			mapPresenter.ttsController.play(text);
		} else {
			if (mapActivity.ttsController != null && mapActivity.ttsController.mTtsPlayer != null) {
				isplayText = true;
				mapActivity.ttsController.mTtsPlayer.play(AudioManager.STREAM_MUSIC, text);
				if (mapActivity.isMusicConnected) {
					LogUtils.d(TAG,
							"获取音频焦点");
					mapActivity.isAbandonAudio = true;
					if (mapActivity.isPlaying) {
						mapActivity.Player.resetAudioVolume();

						mapActivity.Player.setAbandonAudio();
					}
				}
			}
		}
	}

	/**
	 * 等待当前播报结束后播报导航结束语音
	 */
	private void delayEndNavi(final String text) {
		final String params = text;

		// Any previous runnable is dropped before a new one replaces it.
		removeDelayEndNavi();

		delayEndNaviRunnable = new Runnable() {
			@Override
			public void run() {
				boolean addMessage = true;
				// Polls every 500 ms until isplayText is false, then posts message 1 so the
				// handler speaks the text. run() is called directly below, so this loop runs on
				// the calling thread.
				while (addMessage) {
					if (!isplayText) {
						Message msg = naviHandler.obtainMessage();
						msg.what = 1;
						msg.obj = params;
						naviHandler.sendMessage(msg);
						addMessage = false;
					} else {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};

		delayEndNaviRunnable.run();
	}

	@Override
	public void onPlayTTSText(String text) {
		if (isPlayNaviText) {
			LogUtils.d(TAG,
					" tts  onPlayTTSText " + text);

			// Satellite status phrases are never spoken.
			if (text.contains("卫星已连接") || text.contains("卫星信号丢失")) {
				return;
			}
			// Start-of-guidance phrases are merged. For example, a start phrase resets the buffer
			// and adds a comma, route phrases are appended, and a closing phrase about the
			// estimated time is appended last. Only that phrase, or any other unmatched phrase
			// that replaces the buffer, reaches the play step.
			if (text.contains("导航开始")) {
				ttsText = text;
				ttsText += ",";
			} else if (text.contains("前方去往")) {
				ttsText += text;
			} else if (text.contains("当前路线包含")) {
				ttsText += text;
				ttsText += ",";
			} else {
				if (text.contains("大约需要")) {
					ttsText += text;
				} else {
					ttsText = text;
				}

				// Collapses a doubled separator left by the appended commas before playing.
				ttsText = ttsText.replace(", ,", ",");
				// End-of-navigation speech first interrupts current audio, then waits for playback
				// to finish before being spoken.
				if (ttsText.contains("导航结束")) {
					// 在上一个语音播报结束后播报下一语音
					mapActivity.ttsController.interruptAudio();
					delayEndNavi(ttsText);
				} else if (!isplayText) {

					playTxt(ttsText);
				}
			}
		}
	}

	@Override
	public void onPlaySound(String text) {
		LogUtils.d(TAG,
				" tts  onPlaySound " + text);
	}

	@Override
	public int onPlaySoundInBackground(String text) {
		LogUtils.d(TAG,
				" tts  onPlaySoundInBackground " + text);
		return 0;
	}

	@Override
	public void onForceStop() {
		LogUtils.d(TAG,
				" tts  onForceStop ");
	}

	// 算路超时计时，30秒后取消算路
	private void startCalcRouteDownTimer() {
		// The timer is created once and reused; cancel then start restarts the full 30 s countdown
		// even if one is already running.
		if (timer == null) {
			timer = new CountDownTimer(30000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
				}

				@Override
				public void onFinish() {
					// Timeout path: routing is cancelled, the waiting dialog closed and the user
					// told to retry.
					cancelRoute();

					closeDialog();

					showToast("网络不畅，请稍后重试。");
				}
			};
		}
		timer.cancel();
		timer.start();
	}

	/**
	 * Called on every routing result; it nulls the timer so the next startCalcRouteDownTimer
	 * builds a new one.
	 */
	public void cancelCalcRouteDownTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
