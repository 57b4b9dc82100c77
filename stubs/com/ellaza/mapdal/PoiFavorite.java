// Stand-in for the map SDK's point record (com.ellaza.mapdal.PoiFavorite): a named map point.
package com.ellaza.mapdal;

import android.graphics.Point;

public class PoiFavorite {
    public String name;
    public String address;
    public String typeName;
    public String phoneNumber;
    public Point pos;
    public Point displayPos;
    public int type;
    public long poiId;

    public PoiFavorite() {
    }

    public PoiFavorite(Point point) {
        this(point, null);
    }

    public PoiFavorite(Point point, String name) {
        this.pos = point;
        this.displayPos = point;
        this.name = name;
    }

    @Override
    public String toString() {
        return name + " " + pos;
    }
}
