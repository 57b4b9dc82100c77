// Stand-in for the map SDK's 2-D float vector (com.ellaza.map.Vector2DF).
package com.ellaza.map;

public class Vector2DF {
    private final float x;
    private final float y;

    public Vector2DF(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
