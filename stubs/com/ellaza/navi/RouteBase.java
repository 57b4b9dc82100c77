// Stand-in for the navigation engine's planned route (com.ellaza.navi.RouteBase). It is built from shape
// points (1/100000 degree); length, time, bounding box and the manoeuvre list all follow from them. Each
// straight stretch is one segment and one road; the turn icon onto it comes from the change of heading.
package com.ellaza.navi;

import android.graphics.Point;
import android.graphics.Rect;

import com.ellaza.mapdal.NaviCoreUtil;

import java.util.Set;

public class RouteBase {
    /** Planned speed, metres per second (40 km/h). */
    static final double SPEED = 40 / 3.6;
    static final int ICON_STRAIGHT = 1;
    static final int ICON_SLIGHT_LEFT = 2;
    static final int ICON_LEFT = 3;
    static final int ICON_SLIGHT_RIGHT = 4;
    static final int ICON_RIGHT = 5;
    static final int ICON_U_TURN = 6;
    static final int ICON_START = 1002;
    static final int ICON_DESTINATION = 1004;
    static final int ICON_WAY_POINT = 1007;
    private final Point[] shapePoints;
    private final Set<Integer> wayPointIndexes;
    private final int[] segmentLengths;
    private final int length;
    private boolean tmcColors;

    RouteBase(Point[] shapePoints, Set<Integer> wayPointIndexes) {
        this.shapePoints = shapePoints;
        this.wayPointIndexes = wayPointIndexes;
        segmentLengths = new int[shapePoints.length - 1];
        int sum = 0;
        for (int i = 0; i < segmentLengths.length; i++) {
            segmentLengths[i] = NaviCoreUtil.distance(shapePoints[i], shapePoints[i + 1]);
            sum += segmentLengths[i];
        }
        length = sum;
    }

    Point[] getShapePoints() {
        return shapePoints;
    }

    int getSegmentLength(int segment) {
        return segmentLengths[segment];
    }

    String getRoadName(int segment) {
        return "第" + (segment + 1) + "段道路";
    }

    public int getLength() {
        return length;
    }

    public int getEstimatedTime() {
        return (int) Math.round(length / SPEED);
    }

    /** The time with traffic; there is no traffic data, so there is none. */
    public Integer getTmcTime() {
        return null;
    }

    public void enableTmcColors(boolean enable) {
        tmcColors = enable;
    }

    public Rect getBoundingBox() {
        Rect box = new Rect(shapePoints[0].x, shapePoints[0].y, shapePoints[0].x, shapePoints[0].y);
        for (Point p : shapePoints) {
            box.union(p.x, p.y);
        }
        return box;
    }

    public Point getFirstShapePoint() {
        return shapePoints[0];
    }

    public Point getLastShapePoint() {
        return shapePoints[shapePoints.length - 1];
    }

    public int getSegmentNumber() {
        return segmentLengths.length;
    }

    public Point[] getSegmentFinePoints(int segment) {
        return new Point[]{shapePoints[segment], shapePoints[segment + 1]};
    }

    /** One item per segment, then the arrival. */
    public int getDescriptionNumber() {
        return segmentLengths.length + 1;
    }

    /** Item i leads onto segment i; the title is cut to maxLength characters. */
    public RouteDescriptionItem getDescriptionItem(int index, int maxLength) {
        if (index < 0 || index >= getDescriptionNumber()) {
            return null;
        }
        RouteDescriptionItem item;
        if (index == segmentLengths.length) {
            item = new RouteDescriptionItem(ICON_DESTINATION, "到达目的地", 0);
        } else {
            int icon = getTurnIcon(index);
            item = new RouteDescriptionItem(icon, getActionText(icon) + "进入" + getRoadName(index), segmentLengths[index]);
        }
        if (item.title.length() > maxLength) {
            item.title = item.title.substring(0, maxLength);
        }
        return item;
    }

    /** The icon of the manoeuvre at shape point index, onto segment index. */
    int getTurnIcon(int index) {
        if (index == 0) {
            return ICON_START;
        }
        if (index == segmentLengths.length) {
            return ICON_DESTINATION;
        }
        if (wayPointIndexes.contains(index)) {
            return ICON_WAY_POINT;
        }
        double turn = heading(index) - heading(index - 1);
        turn = ((turn % 360) + 540) % 360 - 180;
        if (Math.abs(turn) < 20) {
            return ICON_STRAIGHT;
        } else if (Math.abs(turn) > 150) {
            return ICON_U_TURN;
        } else if (turn < 0) {
            return turn > -60 ? ICON_SLIGHT_LEFT : ICON_LEFT;
        }
        return turn < 60 ? ICON_SLIGHT_RIGHT : ICON_RIGHT;
    }

    private static String getActionText(int icon) {
        switch (icon) {
            case ICON_START:
                return "从起点出发";
            case ICON_WAY_POINT:
                return "经过途经点后";
            case ICON_SLIGHT_LEFT:
                return "向左前方行驶";
            case ICON_LEFT:
                return "左转";
            case ICON_SLIGHT_RIGHT:
                return "向右前方行驶";
            case ICON_RIGHT:
                return "右转";
            case ICON_U_TURN:
                return "掉头";
            default:
                return "直行";
        }
    }

    /** Compass heading of a segment in degrees, 0 north, clockwise. */
    float heading(int segment) {
        Point a = shapePoints[segment];
        Point b = shapePoints[segment + 1];
        double dx = (b.x - a.x) * Math.cos(Math.toRadians(a.y / 100000.0));
        double dy = b.y - a.y;
        return (float) ((Math.toDegrees(Math.atan2(dx, dy)) + 360) % 360);
    }
}
