// Stand-in for the map SDK's date-time value (com.ellaza.mapdal.DateTime): the time it was made, in China's
// time (GMT+8), the zone NaviCoreUtil.isNight reads it in, whatever the machine's zone.
package com.ellaza.mapdal;

import java.util.Calendar;
import java.util.TimeZone;

public class DateTime {
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int second;

    public DateTime() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH) + 1;
        day = c.get(Calendar.DAY_OF_MONTH);
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);
        second = c.get(Calendar.SECOND);
    }
}
