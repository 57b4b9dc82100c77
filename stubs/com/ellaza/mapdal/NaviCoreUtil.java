// Stand-in for the map SDK's helpers (com.ellaza.mapdal.NaviCoreUtil): distances between world points
// (1/100000 degree), distance text, packet paths and day/night by sun elevation.
package com.ellaza.mapdal;

import android.graphics.Point;

import java.util.Calendar;
import java.util.TimeZone;

public class NaviCoreUtil {
    private static final double EARTH_RADIUS = 6371000.0;

    public static class DistanceStringInfo {
        public String distanceString;
    }

    public static int distance(Point p1, Point p2) {
        double lat1 = Math.toRadians(p1.y / 100000.0);
        double lat2 = Math.toRadians(p2.y / 100000.0);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians((p2.x - p1.x) / 100000.0);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return (int) Math.round(2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(a))));
    }

    /** Metres as "N米" below 1000, else "N.N公里"; with integerKm the kilometres are whole. */
    public static DistanceStringInfo distance2String(int meters, int mode, boolean integerKm) {
        DistanceStringInfo info = new DistanceStringInfo();
        if (meters < 1000) {
            info.distanceString = meters + "米";
        } else if (integerKm) {
            info.distanceString = Math.round(meters / 1000.0) + "公里";
        } else {
            info.distanceString = String.format("%.1f公里", meters / 1000.0);
        }
        return info;
    }

    public static String buildPathInPacket(String name) {
        return ":map3d/" + name;
    }

    /** Night when the sun is below the horizon at that point and (UTC+8) time. */
    public static boolean isNight(DateTime dateTime, Point point) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        c.set(dateTime.year, dateTime.month - 1, dateTime.day);
        int dayOfYear = c.get(Calendar.DAY_OF_YEAR);
        double declination = Math.toRadians(-23.44 * Math.cos(Math.toRadians(360.0 / 365 * (dayOfYear + 10))));
        double lon = point == null ? 116.4 : point.x / 100000.0;
        double lat = Math.toRadians(point == null ? 39.9 : point.y / 100000.0);
        double solarHour = dateTime.hour + dateTime.minute / 60.0 + (lon - 120.0) / 15.0;
        double hourAngle = Math.toRadians(15.0 * (solarHour - 12.0));
        double elevation = Math.sin(lat) * Math.sin(declination) + Math.cos(lat) * Math.cos(declination) * Math.cos(hourAngle);
        return elevation < 0;
    }
}
