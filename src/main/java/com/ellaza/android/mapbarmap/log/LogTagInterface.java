package com.ellaza.android.mapbarmap.log;

/**
 * Log 输出的tag通道接口</br> <b>功能：</b><br>
 */
public interface LogTagInterface {
	/**
	 * 获得Log输出的Tag名称
	 * 
	 * @return 数据接口返回 tag名称
	 */
	String getTagName();

}
