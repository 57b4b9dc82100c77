// Stand-in for the map SDK's overlay base (com.ellaza.map.Overlay): what every overlay holds.
package com.ellaza.map;

public class Overlay {
    private boolean hidden;
    private int zLevel;

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setZLevel(int zLevel) {
        this.zLevel = zLevel;
    }

    public int getZLevel() {
        return zLevel;
    }
}
