// Stand-in for the map SDK's camera snapshot (com.ellaza.map.MapState).
package com.ellaza.map;

import android.graphics.Point;

public class MapState {
    public Point worldCenter;
    public float zoomLevel;
    public float heading;
    public float elevation;
    public float viewShift;
}
