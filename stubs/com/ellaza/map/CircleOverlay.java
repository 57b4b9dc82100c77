// Stand-in for the map SDK's circle overlay (com.ellaza.map.CircleOverlay), e.g. the GPS accuracy area.
package com.ellaza.map;

import android.graphics.Point;

public class CircleOverlay extends Overlay {
    private Point center;
    private float radius;
    private int color;
    private int borderColor;
    private int borderWidth;

    public CircleOverlay(Point center, float radius) {
        this.center = center;
        this.radius = radius;
    }

    public void setCenter(Point center) {
        this.center = center;
    }

    public Point getCenter() {
        return center;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public float getRadius() {
        return radius;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
    }
}
