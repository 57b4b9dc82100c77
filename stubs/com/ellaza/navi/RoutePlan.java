// Stand-in for the navigation engine's route request (com.ellaza.navi.RoutePlan): start, via points, end
// and the options the planner is given.
package com.ellaza.navi;

import com.ellaza.mapdal.PoiFavorite;

import java.util.ArrayList;
import java.util.List;

public class RoutePlan {
    private PoiFavorite startPoint;
    private final List<PoiFavorite> wayPoints = new ArrayList<PoiFavorite>();
    private PoiFavorite endPoint;
    /** Road types to avoid, as bit flags (1, 2, 4). */
    private int avoidRoadTypes;
    private int rule;
    private boolean useTmc;

    public void setStartPoint(PoiFavorite point) {
        startPoint = point;
    }

    public void addWayPoint(PoiFavorite point) {
        wayPoints.add(point);
    }

    /** Fails (false) while there is no start point. */
    public boolean setEndPoint(PoiFavorite point) {
        if (startPoint == null) {
            return false;
        }
        endPoint = point;
        return true;
    }

    /** How many points the plan holds, the start point included. */
    public int getDestinationNum() {
        return (startPoint != null ? 1 : 0) + wayPoints.size() + (endPoint != null ? 1 : 0);
    }

    public void setAvoidRoadType(int type) {
        avoidRoadTypes |= type;
    }

    public void setRule(int rule) {
        this.rule = rule;
    }

    public void setUseTmc(boolean useTmc) {
        this.useTmc = useTmc;
    }

    PoiFavorite getStartPoint() {
        return startPoint;
    }

    List<PoiFavorite> getWayPoints() {
        return wayPoints;
    }

    PoiFavorite getEndPoint() {
        return endPoint;
    }
}
