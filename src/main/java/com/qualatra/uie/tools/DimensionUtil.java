/*
 * Converts a dp value to whole pixels by the display density, rounding halfway values up.
 */
package com.qualatra.uie.tools;

import android.content.Context;

public class DimensionUtil {

	/**
	 * dp转为px
	 */
	public static int dip2px(Context context, int dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}
}
