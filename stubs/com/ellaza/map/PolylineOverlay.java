// Stand-in for the map SDK's polyline overlay (com.ellaza.map.PolylineOverlay).
package com.ellaza.map;

import android.graphics.Point;

public class PolylineOverlay extends Overlay {
    private final Point[] points;
    private final boolean closed;
    private int strokeStyle;
    private int color;
    private int outlineColor;
    private float width;

    public PolylineOverlay(Point[] points, boolean closed) {
        this.points = points;
        this.closed = closed;
    }

    public Point[] getPoints() {
        return points;
    }

    public void setStrokeStyle(int strokeStyle) {
        this.strokeStyle = strokeStyle;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setOutlineColor(int outlineColor) {
        this.outlineColor = outlineColor;
    }

    public void setWidth(float width) {
        this.width = width;
    }
}
