// Stand-in for the navigation engine's road camera (com.ellaza.navi.CameraData).
package com.ellaza.navi;

import android.graphics.Point;

public class CameraData {
    public int type;
    public float speedLimit;
    public Point position;
}
