/*
 * Holds a single enum event that can be read and replaced; it stays null until setEvent is called.
 */
package com.ellaza.android.mapbarmap.util.listener;

/**
 * <b>功能：</b>事件管理器中用于记录事件的信息<br>基本 的 事件信息
 */
public class EventInfoBase implements EventInfo{

	/** 事件 **/
	private Enum<?>  event;
	
	@Override
	public Enum<?> getEvent() {
		return event;
	}
	
	@Override
	public void setEvent(Enum<?> event) {
		this.event = event;
	}
}
