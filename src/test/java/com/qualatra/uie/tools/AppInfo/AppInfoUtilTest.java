/*
 * Checks how distances given in metres and times given in seconds are formatted, and which text
 * counts as empty.
 */
package com.qualatra.uie.tools.AppInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Units as in res: mile "m", km "km", time_hour "小时", time_minute "分钟". */
public class AppInfoUtilTest {

    @Test
    public void distancesUseMetresBelowOneKilometreAndKilometresWithOneDecimalAbove() {
        // 999 stays in metres, 1000 becomes "1km" with no ".0", and 12500 shows one decimal place.
        assertEquals("999m", AppInfoUtil.getFormatDistance(999));
        assertEquals("1km", AppInfoUtil.getFormatDistance(1000));
        assertEquals("12.5km", AppInfoUtil.getFormatDistance(12500));
    }

    @Test
    public void timesAreSecondsShownInHoursAndMinutes() {
        // 3900 s is 65 minutes, shown as 1 hour 5 minutes; 20 s shows as 1 minute, not 0.
        assertEquals("1小时5分钟", AppInfoUtil.getFormatTotalTime(3900));
        assertEquals("12分钟", AppInfoUtil.getFormatTotalTime(720));
        assertEquals("1分钟", AppInfoUtil.getFormatTotalTime(20));
    }

    @Test
    public void blankTextIsEmpty() {
        assertTrue(AppInfoUtil.isEmpty(null));
        // Text of only spaces counts as empty, just as null does.
        assertTrue(AppInfoUtil.isEmpty("  "));
        assertFalse(AppInfoUtil.isEmpty("010-1234"));
    }
}
