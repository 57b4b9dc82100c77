// Stand-in for the navigation engine's manoeuvre entry (com.ellaza.navi.RouteDescriptionItem): the turn icon
// and text that lead onto a stretch of the route, and that stretch's length in metres.
package com.ellaza.navi;

public class RouteDescriptionItem {
    public int iconId;
    public String title;
    public int distance;

    RouteDescriptionItem(int iconId, String title, int distance) {
        this.iconId = iconId;
        this.title = title;
        this.distance = distance;
    }
}
