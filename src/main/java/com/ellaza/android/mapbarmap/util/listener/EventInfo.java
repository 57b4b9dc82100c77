package com.ellaza.android.mapbarmap.util.listener;

/**
 * <b>功能：</b>事件管理器中用于记录事件的信息包装的接口<br>功能扩展时可集成此类<br>
 */
public interface EventInfo {
	/**
	 * 获取事件
	 * @return 枚举式事件，一些较复杂的功能可集成接口。
	 */
	Enum<?> getEvent();
	/**
	 * 设置事件
	 */
	void setEvent(Enum<?> oldEvent);
	

}
