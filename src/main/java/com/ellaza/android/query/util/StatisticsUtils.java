/*
 * Holds codes that identify which screen or flow started a search, plus the one currently selected
 * code. That selection is a single static value shared by the whole process. A caller sets it
 * before a search and resets it to the default of 0000 afterwards, and anything reading
 * getVisitorSrc sees whichever code was set last.
 */
package com.ellaza.android.query.util;

/**
 * @Description: 数据统计辅助类
 * 
 */
public class StatisticsUtils {
	public static String SEARCH_DEFAULT = "0000";// 默认
	public static String SEARCH_MAIN_SEARCH = "1010";// 一屏主页面输入框
	public static String SEARCH_MAIN_TOPIC = "1020";// 一屏主页面话题
	public static String SEARCH_MAIN_NEARBY = "1030";// 一屏主页面周边搜
	public static String SEARCH_VOICE_MAP = "2010";// 语音搜地图页
	public static String SEARCH_VOICE_SEARCH = "2020";// 语音搜一句话搜索页
	public static String SEARCH_FAVORITE_HOME = "3010";// 我的收藏家
	public static String SEARCH_FAVORITE_COMPANY = "3020";// 我的收藏单位
	public static String SEARCH_FAVORITE_OFTEN = "3030";// 我的收藏常用地址
	public static String SEARCH_ROUTE_START = "4010";// 路线(搜引导出发地)
	public static String SEARCH_ROUTE_END = "4020";// 路线(搜引导目的地)
	public static String SEARCH_ROUTE_PARK = "10010";// 路线(沿线停车)
	public static String SEARCH_ROUTE_WAYPOINT = "4040";// 路线(途经点)
	public static String SEARCH_WALK_START = "5010";// 步行
	public static String SEARCH_WALK_END = "5020";// 步行
	public static String SEARCH_NAVI_END = "6010";// 引导中
	
	/**
	 * Starts as SEARCH_DEFAULT. Any thread's call to setVisitorSrc or setVisitorSrcDefault
	 * replaces it for every reader.
	 */
	private static String visitor_src = SEARCH_DEFAULT;

	public static String getVisitorSrc() {
		return visitor_src;
	}

	public static void setVisitorSrc(String visitor_src) {
		StatisticsUtils.visitor_src = visitor_src;
	}

	public static void setVisitorSrcDefault() {
		visitor_src = SEARCH_DEFAULT;
	}

}
