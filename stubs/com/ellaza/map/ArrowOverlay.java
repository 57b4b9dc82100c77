// Stand-in for the map SDK's turn-arrow overlay (com.ellaza.map.ArrowOverlay).
package com.ellaza.map;

import com.ellaza.navi.ArrowInfo;

public class ArrowOverlay extends Overlay {
    private final ArrowInfo arrowInfo;
    private int width;

    public ArrowOverlay(ArrowInfo arrowInfo) {
        this.arrowInfo = arrowInfo;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
