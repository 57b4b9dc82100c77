/*
 * One static timestamp is shared by all callers, so a click on any button within 500 ms of the
 * last accepted click is rejected.
 */
package com.qualatra.uie.tools;

/**
 * 防止按钮连续点击
 */
public class ButtonUtils {
	private static final long INTERVAL = 500;
	private static long lastClickTime;

	/**
	 * 距上次点击不到500毫秒时返回true，此次点击不计入
	 */
	public static synchronized boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		if (time - lastClickTime < INTERVAL) {
			return true;
		}
		lastClickTime = time;
		return false;
	}
}
