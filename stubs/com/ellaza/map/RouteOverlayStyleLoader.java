// Stand-in for the map SDK's route style-sheet loader (com.ellaza.map.RouteOverlayStyleLoader).
package com.ellaza.map;

public class RouteOverlayStyleLoader {
    private final String styleSheetPath;

    public RouteOverlayStyleLoader(String styleSheetPath) {
        this.styleSheetPath = styleSheetPath;
    }
}
