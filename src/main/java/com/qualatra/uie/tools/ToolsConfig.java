/*
 * Holds build constants. VERSION_TYPE is a non-final static that LogUtil reads on every call to
 * choose between logcat output and file logging.
 */
package com.qualatra.uie.tools;

public class ToolsConfig {
	/**发布版本号**/
	public static final String VERSION_NUM = "2016060201";
	public static final String VERSION_PUBLISH_TIME = "20160602";//发布时间

	/**调试标识**/
	public static final int VERSION_TYPE_DEBUG = 0;//内部调试版本
	public static final int VERSION_TYPE_FORMAL = 1;//外部正式版本
	public static final int VERSION_TYPE_TEST = 2;//外部测试版本
	/**
	 * Because this field is not final, changing it at runtime immediately changes how LogUtil
	 * routes messages.
	 */
	public static int VERSION_TYPE = ToolsConfig.VERSION_TYPE_TEST;
	public static String SHARE_NAME = "navinfo_share";//SharedPreferences接口
}
