package com.ellaza.android.mapbarmap.log;

/**
 * <b>功能：</b>Log 输出的tag通道：<br>
 * 程序中有一点预设的tag:<br>
 * <ul>
 * <li>LogTag.TEMP 临时Log通道</li>
 * <li>LogTag.GLOBAL 全局Log</li>
 * <li>LogTag.FRAMEWORK 框架Log</li>
 * <li>LogTag.UI 用户界面Log</li>
 * <li>LogTag.NAVI 检索Log</li>
 * <li>LogTag.ACTIVITY_CONFIG 以配置XML为对象的Log</li>
 * <li>LogTag.TMC 以 TMC 有关的Log</li>
 * <li>LogTag.USER_CENTER 以个人中心有关的Log</li>
 * <li>LogTag.HTTP_NET 以网络请求有关的Log</li>
 * <li>LogTag.ANALYSIS 以大数据相关的统计</li>
 * 
 * </ul>
 * <br>
 * 如果需要新的分类，在枚举 <code>LogTag</code>中添加即可。<br>
 * <br>
 * 
 * @see {@link LogUtil}<br>
 *      {@link LogTagInterface}
 */
public enum LogTag implements LogTagInterface {
	/** 临时调试打印日志 **/
	TEMP,
	/**  mapbar全局Log  **/
	GLOBAL,
	/** 框架 log **/
	FRAMEWORK,
	/** 用户界面 log **/
	UI,
	/** 检索 log **/
	NAVI,
	/** 以配置XML为对象的Log **/
	ACTIVITY_CONFIG,
	/** 以 TMC 有关的Log **/
	TMC,
	/** 以个人中心有关的Log **/
	USER_CENTER,
	/** 以网络请求有关的Log **/
	HTTP_NET,
	/** 脚本事件Log**/
	SCRIPT,
	/** 分析 **/
	ANALYSIS,
	/** POI 详情相关 */
	POI_DETAIL,
	/** 启动日志 */
	LAUNCH;

	/**
	 * 获得Log输出的Tag名称
	 * @return 数据接口返回 tag名称
	 */
	@Override
	public String getTagName() {

		// The tag text is the constant's identifier, so renaming a constant changes the tag
		// printed in every log line of that channel, and any log filter keyed on it.
		return name();
	}

}
