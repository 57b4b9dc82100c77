// Stand-in for the map SDK's route overlay (com.ellaza.map.RouteOverlay): a route drawn in a style class.
package com.ellaza.map;

import com.ellaza.navi.RouteBase;

public class RouteOverlay extends Overlay {
    private final RouteBase route;
    private RouteOverlayStyleLoader styleLoader;
    private String styleClass = "DEFAULT";
    private int color;

    public RouteOverlay(RouteBase route) {
        this.route = route;
    }

    public RouteBase getRoute() {
        return route;
    }

    public void setStyleLoader(RouteOverlayStyleLoader styleLoader) {
        this.styleLoader = styleLoader;
    }

    public void selectStyleClass(String styleClass) {
        this.styleClass = styleClass;
    }

    public String getStyleClass() {
        return styleClass;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
