// Stand-in for the map SDK's icon overlay (com.ellaza.map.IconOverlay), e.g. the car mark.
package com.ellaza.map;

import android.graphics.Point;

import com.ellaza.mapdal.NdsPoint;

public class IconOverlay extends Overlay {
    private final String iconPath;
    private final boolean orientable;
    private Point position;
    private float orientAngle;
    private float scaleFactor = 1f;

    public IconOverlay(String iconPath, boolean orientable) {
        this.iconPath = iconPath;
        this.orientable = orientable;
    }

    public Point getPosition() {
        return position;
    }

    public void setPosition(Point position) {
        this.position = position;
    }

    public void setPositionNds(NdsPoint position) {
        this.position = position.toPoint();
    }

    public float getOrientAngle() {
        return orientAngle;
    }

    public void setOrientAngle(float orientAngle) {
        this.orientAngle = orientAngle;
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }
}
