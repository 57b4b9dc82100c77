/*
 * Writes log messages through five level methods that fall back to the tag "UIE" when the tag is
 * null or empty and then hand off to onLog. onLog reads ToolsConfig.VERSION_TYPE on every call to
 * decide whether a message goes to logcat, to the log file through FileUtil, or both. Only ERROR
 * messages ever reach the file, and saveLog and saveLogTest can also be called directly to bypass
 * that routing.
 */
package com.qualatra.uie.tools;

import android.text.TextUtils;
import android.util.Log;

import com.qualatra.uie.tools.log.LogUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogUtil {
    private static final String AG_TAG = "UIE";

	public static void e(String tag, String msg) {
		if (TextUtils.isEmpty(tag)) {
			tag = AG_TAG;
		}
		// TextUtils.isEmpty treats both null and "" as empty, so a missing tag becomes "UIE"
		// before routing.
		onLog(Log.ERROR, tag, msg);
	}

	public static void i(String tag, String msg) {
		if (TextUtils.isEmpty(tag)) {
			tag = AG_TAG;
		}
		onLog(Log.INFO, tag, msg);
	}

	public static void w(String tag, String msg) {
		if (TextUtils.isEmpty(tag)) {
			tag = AG_TAG;
		}
		onLog(Log.WARN, tag, msg);
	}

	public static void d(String tag, String msg) {
		if (TextUtils.isEmpty(tag)) {
			tag = AG_TAG;
		}
		onLog(Log.DEBUG, tag, msg);
	}

	public static void v(String tag, String msg) {
		if (TextUtils.isEmpty(tag)) {
			tag = AG_TAG;
		}
		onLog(Log.VERBOSE, tag, msg);
	}

	/**
	 * Always logs at INFO under "UIE", so it follows the same routing as i.
	 */
	public static void z(String msg) {
		String tag = AG_TAG;
		i(tag, msg);
	}

	private static void onLog(int logType, String tag, String msg) {
		// Any VERSION_TYPE value outside the three cases matches no branch, so the message is
		// dropped silently.
		switch (ToolsConfig.VERSION_TYPE) {
			case ToolsConfig.VERSION_TYPE_DEBUG://内部调试版本
				Log.println(logType, tag, msg);
				break;
			case ToolsConfig.VERSION_TYPE_FORMAL://外部正式版本
				// The formal build writes nothing to logcat, so a non-error message in this branch
				// leaves no trace at all.
				if (logType==Log.ERROR) {//正式版本只保存错误信息
					saveLog(logType, tag, msg);
				}
				break;
			case ToolsConfig.VERSION_TYPE_TEST://外部测试版本
				Log.println(logType, tag, msg);
				if (logType==Log.ERROR) {//测试版本只保存错误信息
					saveLog(logType, tag, msg);
				}
				break;
		}
	}

	/**
	 * Only forwards to the separate LogUtils.d. Despite the name, it neither adds a timestamp nor
	 * writes through FileUtil.
	 */
	public static void saveLog(String tag, String msg) {
		com.qualatra.uie.tools.log.LogUtils.d(tag, msg);
	}

	public static void saveLogTest(String tag, String msg) {
		com.qualatra.uie.tools.log.LogUtils.d(tag, msg);

		// Uses millisecond precision and a fixed "GPS INFO" label, and writes to TEST_LOG_PATH
		// rather than LOG_SAVE_PATH.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
		String dateStr = sdf.format(new Date());
		FileUtil.saveToFile(FileUtil.TEST_LOG_PATH, dateStr + ": " + "GPS INFO" + " ###" + tag + ">>>" + msg);
	}

	public static void saveLog(int logType, String tag, String msg) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		String dateStr = sdf.format(new Date());
		// The line has the form "<date>:<level>###<tag>>>><msg>", for example a timestamp followed
		// by ":ERROR###UIE>>>boom".
		FileUtil.saveToFile(FileUtil.LOG_SAVE_PATH, dateStr + ":" + getLogType(logType) + "###" + tag + ">>>" + msg);
	}

	/**
	 * Returns null for ASSERT and for unknown levels, and string concatenation then writes the
	 * word "null" into the saved line.
	 */
	private static String getLogType(int logType) {
		String result = null;
		switch (logType) {
		case Log.ASSERT:

			break;
		case Log.DEBUG:
			result = "DEBUG";
			break;
		case Log.ERROR:
			result = "ERROR";
			break;
		case Log.INFO:
			result = "INFO";
			break;
		case Log.VERBOSE:
			result = "VERBOSE";
			break;
		case Log.WARN:
			result = "WARN";
			break;

		default:
			break;
		}

		return result;
	}
}
