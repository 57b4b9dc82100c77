/*
 * Thin wrappers over android.util.Log that pass String.valueOf(msg), so a null message is logged
 * as the text null.
 */
package com.qualatra.uie.tools.log;

import android.util.Log;

/**
 * Logcat output for the app. LogUtil (tools) routes its file copies through here as well.
 */
public class LogUtils {

	public static void v(String tag, String msg) {
		Log.v(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	/**
	 * Logs the throwable's message with its stack trace.
	 */
	public static void e(String tag, Throwable tr) {
		// A throwable without a message logs null as its text, and the stack trace still goes out.
		Log.e(tag, String.valueOf(tr.getMessage()), tr);
	}
}
