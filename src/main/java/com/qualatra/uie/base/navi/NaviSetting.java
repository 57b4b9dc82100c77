/*
 * Process-wide holder of navigation preferences: route rule, three avoidance flags and three
 * engine parameters, reached through one eagerly created instance. The values are plain fields
 * with no locking or persistence.
 */
package com.qualatra.uie.base.navi;

/**
 * 导航设置：算路规则、避让选项和导航引擎的几项参数
 */
public class NaviSetting {

	/**
	 * Created when the class loads, so getInstance always returns this same object.
	 */
	private static final NaviSetting INSTANCE = new NaviSetting();

	/** 算路规则：0 系统推荐，1 最短路径，2 最快路径 */
	private int mRouteRule = 0;
	private boolean mAvoidHighway = false;
	private boolean mAvoidToll = false;
	private boolean mAvoidSailingRoute = false;
	/** 语音播报过滤标志 */
	private int routeDirectionsFlag;
	/** 算路方式 */
	private int routeMethod;
	/** 查询模式：0 在线，1 离线 */
	private int poiQueryMode;

	/**
	 * Private so that no second instance can be made outside this class.
	 */
	private NaviSetting() {
	}

	public static NaviSetting getInstance() {
		return INSTANCE;
	}

	public int getmRouteRule() {
		return mRouteRule;
	}

	public void setmRouteRule(int mRouteRule) {
		this.mRouteRule = mRouteRule;
	}

	public boolean ismAvoidHighway() {
		return mAvoidHighway;
	}

	public void setmAvoidHighway(boolean mAvoidHighway) {
		this.mAvoidHighway = mAvoidHighway;
	}

	public boolean ismAvoidToll() {
		return mAvoidToll;
	}

	public void setmAvoidToll(boolean mAvoidToll) {
		this.mAvoidToll = mAvoidToll;
	}

	public boolean ismAvoidSailingRoute() {
		return mAvoidSailingRoute;
	}

	public void setmAvoidSailingRoute(boolean mAvoidSailingRoute) {
		this.mAvoidSailingRoute = mAvoidSailingRoute;
	}

	/**
	 * The last three values have setters only; nothing in this class reads them back.
	 */
	public void setRouteDirectionsFlag(int routeDirectionsFlag) {
		this.routeDirectionsFlag = routeDirectionsFlag;
	}

	public void setRouteMethod(int routeMethod) {
		this.routeMethod = routeMethod;
	}

	public void setPoiQueryMode(int poiQueryMode) {
		this.poiQueryMode = poiQueryMode;
	}
}
