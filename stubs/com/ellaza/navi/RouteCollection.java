// Stand-in for the navigation engine's planned route set (com.ellaza.navi.RouteCollection).
package com.ellaza.navi;

public class RouteCollection {
    public RouteBase[] routes;
    public int num;

    RouteCollection(RouteBase[] routes) {
        this.routes = routes;
        this.num = routes.length;
    }
}
