/*
 * Static helpers that turn meters and seconds into display strings; time formatting is left to
 * TimeUtils.
 */
package com.qualatra.uie.tools.AppInfo;

import com.qualatra.uie.tools.TimeUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * 距离、时间的显示格式。单位与资源中的R.string.mile("m")、R.string.km("km")、
 * R.string.time_hour("小时")、R.string.time_minute("分钟")一致。
 */
public class AppInfoUtil {

	/**
	 * null或只含空白时为空
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * @param distance 米
	 * @return 不足1000米为"500m"，否则保留一位小数"1.5km"
	 */
	public static String getFormatDistance(int distance) {
		if (distance < 1000) {
			return distance + "m";
		}
		// Locale.US forces a dot separator, and the pattern drops a trailing zero. 1500 gives
		// 1.5km, 2000 gives 2km, and 1049 rounds to 1km.
		return new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US)).format(distance / 1000.0) + "km";
	}

	/**
	 * @param time 秒
	 * @return "n小时m分钟"
	 */
	public static String getFormatTotalTime(int time) {
		// Seconds become milliseconds as a long, so large values do not overflow int.
		return TimeUtils.getFormatHhMm(time * 1000L);
	}
}
