// Stand-in for the navigation engine's turn-arrow shape (com.ellaza.navi.ArrowInfo).
package com.ellaza.navi;

import android.graphics.Point;

public class ArrowInfo {
    public Point[] points;

    public boolean valid() {
        return points != null && points.length >= 2;
    }
}
