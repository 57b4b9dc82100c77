// Stand-in for the map SDK's NDS coordinate (com.ellaza.mapdal.NdsPoint): 2^32 units per 360 degrees.
package com.ellaza.mapdal;

import android.graphics.Point;

public class NdsPoint {
    private static final double NDS_PER_DEGREE = 4294967296.0 / 360.0;
    public int x;
    public int y;

    public NdsPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** From a world point in 1/100000 degree. */
    public NdsPoint(Point point) {
        this((int) Math.round(point.x / 100000.0 * NDS_PER_DEGREE), (int) Math.round(point.y / 100000.0 * NDS_PER_DEGREE));
    }

    /** To a world point in 1/100000 degree. */
    public Point toPoint() {
        return new Point((int) Math.round(x / NDS_PER_DEGREE * 100000.0), (int) Math.round(y / NDS_PER_DEGREE * 100000.0));
    }
}
