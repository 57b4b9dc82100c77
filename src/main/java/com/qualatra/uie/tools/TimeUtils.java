/*
 * Formats, parses and compares dates with every SimpleDateFormat and Calendar pinned to the fixed
 * zone GMT+8, so results do not depend on the device's zone. The string variants parse with the
 * given pattern and then delegate to the Date variants. getFormatHhMm turns a duration in
 * milliseconds into an hours-and-minutes string.
 */
package com.qualatra.uie.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtils {
	
  private static final String TAG = "TimeUtils";
  
  /**
   * 时间格式 HH点mm分
   */
  public static final String FORMAT_HH_MM = "HH点mm分";
  
  /**
   * 中国标准时区ID字符串，格式为 "GMT+8"
   */
  private static final String TIMEZONE_ID_DEFAULT = "GMT+8";
  
  
  public static Calendar getCalendar() {
    // The calendar holds the current instant, with its fields computed in GMT+8.
    return Calendar.getInstance(TimeZone.getTimeZone(TIMEZONE_ID_DEFAULT));
  }
//格式化日期
public static String formatDateToString(Date date, String pattern) {
    // The method returns "" for a null date, and also for any exception such as an invalid
    // pattern, because the catch swallows it.
    String times = "";
    if (date != null) {
      try {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        sdf.setTimeZone(TimeZone.getTimeZone(TIMEZONE_ID_DEFAULT));
        times = sdf.format(date);
      }
      catch (Exception e) {
      }

    }
    return times;
  }

public static boolean isToday(Date date) {
    Calendar calendarToday = TimeUtils.getCalendar();
    Calendar calendar = TimeUtils.getCalendar();
    calendar.setTime(date);
    // Two dates count as the same day when both the year and the day-of-year match in GMT+8.
    return (calendarToday.get(Calendar.YEAR) == calendar.get(Calendar.YEAR))
        && (calendarToday.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR));
  }

public static boolean isCurrentDay(final String date, final String pattern) {
    boolean isCurrDay = false;
    if (isEmpty(date) || isEmpty(pattern)) {
      return isCurrDay;
    }
    try {
      final SimpleDateFormat sdf = new SimpleDateFormat(pattern);
      sdf.setTimeZone(TimeZone.getTimeZone(TIMEZONE_ID_DEFAULT));
      // A ParseException yields false. An invalid pattern, however, throws
      // IllegalArgumentException from the constructor, and that exception is not caught.
      final Date d = sdf.parse(date);
      isCurrDay = isToday(d);
    }
    catch (final ParseException e) {
    }

    return isCurrDay;
  }

public static boolean isYesterday(Date date) {
    Calendar calendarToday = TimeUtils.getCalendar();
    Calendar calendar = TimeUtils.getCalendar();
    calendar.setTime(date);
    // The date is moved forward one day and compared with today. Because Calendar.add carries over
    // into the year, 31 December counts as yesterday on 1 January.
    calendar.add(Calendar.DAY_OF_YEAR, 1);
    return (calendarToday.get(Calendar.YEAR) == calendar.get(Calendar.YEAR))
        && (calendarToday.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR));
  }

public static boolean isYesterday(final String date, final String pattern) {
    boolean isYesterday = false;
    if (isEmpty(date) || isEmpty(pattern)) {
      return isYesterday;
    }
    try {
      final SimpleDateFormat sdf = new SimpleDateFormat(pattern);
      sdf.setTimeZone(TimeZone.getTimeZone(TIMEZONE_ID_DEFAULT));
      final Date d = sdf.parse(date);
      isYesterday = isYesterday(d);
    }
    catch (final ParseException e) {
    }

    return isYesterday;
  }

public static String getCurrDateTime(String pattern) {
    SimpleDateFormat sdf = new SimpleDateFormat(pattern);
    sdf.setTimeZone(TimeZone.getTimeZone(TIMEZONE_ID_DEFAULT));
    // The default-zone calendar only supplies the current instant. The pattern is still rendered
    // in GMT+8.
    Calendar cal = Calendar.getInstance();
    return sdf.format(cal.getTime());
  }

public static Date getDate(long times) {
    Calendar cal = Calendar.getInstance();
    // A Date is just an instant, so the zone of this calendar does not affect the result.
    cal.setTimeInMillis(times);
    return cal.getTime();
  }

public static Date getDate() {
    return getDate(System.currentTimeMillis());
  }

public static boolean isEmpty(String str) {
    return str == null || str.length() <= 0;
  }

/**
 * @param time 计程或者行程的总时间
 * @return 转换后的时间，此返回需整数（如：不足1分钟返回为1分钟）
 */
  public static String getFormatHhMm(long time) {
	  // Worked example: 90,061,000 ms gives day=1, hour=25-24=1 and min=1501-1440-60=1, so the
	  // result is "25小时1分钟". Leftover seconds are truncated.
	  long day = time / (24 * 3600 * 1000);
	  long hour = time / (3600 * 1000)-day * 24;
	  long min = time / (60 * 1000) - day * 24 * 60 - hour *60;
	  StringBuffer strTime=new StringBuffer();
	  // Whole days are folded back into hours, so the output never shows a day unit.
	  if (hour>0 || day >0) {
		  strTime.append(day * 24 + hour + "小时");  
	}
	 if(min>0){
		 strTime.append(min+"分钟");  
	 }
	 // Any duration under one minute, such as 30,000 ms, leaves hour and min at 0 and produces
	 // "1分钟".
	 if (hour<=0 && min<=0) {
		 strTime.append("1分钟"); 
	}
      return strTime.toString(); //返回值格式：n小时m分钟
}
  
}
