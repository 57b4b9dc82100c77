// Stand-in for the navigation engine's guidance update (com.ellaza.navi.NaviSessionData); distances in metres.
package com.ellaza.navi;

import android.graphics.Point;

public class NaviSessionData {
    public boolean hasTurn;
    public int distanceToTurn;
    public int turnIcon;
    public String roadName;
    public String nextRoadName;
    public int routeLength;
    public int travelledDistance;
    public Point carPos;
    public float carOri;
}
