// Stand-in for the navigation engine's session (com.ellaza.navi.NaviSession). Planning works from the
// plan's points: the direct line through them, and the two right-angle detours (east-west first, then
// north-south first) where they differ, reported as event 3 with a RouteCollection, or event 5 with a
// RouterErrorInfo (1 too close, 2 no start, 3 no end). takeRoute reports 14. A simulation moves along the
// taken route once a second at 40 km/h times the simulation speed and reports event 8 (NaviSessionData)
// and 57 (SmoothNaviData), speaks the coming manoeuvre through NaviSpeaker on entering each stretch, then
// 17 when it reaches the end. Real navigation (a route taken, resumed and not paused, no simulation) places each
// fix that GpsTracker reports on the nearest point of the taken route and reports it the same way, then 7 at
// the end (within 10 m of it); a fix more than 100 m from the route reports 15 only. Events come on the main
// thread.
package com.ellaza.navi;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import com.ellaza.mapdal.GpsTracker;
import com.ellaza.mapdal.NaviCoreUtil;
import com.ellaza.mapdal.NdsPoint;
import com.ellaza.mapdal.PoiFavorite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NaviSession {
    private static final int MIN_ROUTE_DISTANCE = 10;
    private static final long SIMULATION_TICK = 1000;
    private static final int OFF_ROUTE_DISTANCE = 100;
    private static final NaviSession instance = new NaviSession();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private EventHandler eventHandler;
    private NaviSessionParams params;
    private boolean inited;
    private RouteBase route;
    private Runnable pendingRouting;
    private boolean inSimulation;
    private boolean simulationPaused;
    private float simulationSpeed = 1f;
    private double travelledDistance;
    private int spokenSegment = -1;
    private boolean naviPaused;
    private boolean gpsVoice = true;
    private int dataPreference;
    private int naviStartVoiceMode;
    private int guidanceMode;
    private TmcOptions tmcOptions = new TmcOptions(false, 300, 300);

    public interface EventHandler {
        void onNaviSessionEvent(int eventCode, Object info);
    }

    public static NaviSession getInstance() {
        return instance;
    }

    public void init(Context context, EventHandler eventHandler, NaviSessionParams params) {
        this.eventHandler = eventHandler;
        this.params = params;
        GpsTracker.getInstance().start(context);
        GpsTracker.getInstance().registerGpsTrackerListener(gpsHandler, null);
        inited = true;
    }

    public boolean isInited() {
        return inited;
    }

    private void report(final int eventCode, final Object info) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (eventHandler != null) {
                    eventHandler.onNaviSessionEvent(eventCode, info);
                }
            }
        });
    }

    public void startRoute(final RoutePlan plan, int routeMethod) {
        cancelRouting();
        report(1, null);
        pendingRouting = new Runnable() {
            @Override
            public void run() {
                pendingRouting = null;
                int error = check(plan);
                if (error != 0) {
                    eventHandler.onNaviSessionEvent(5, new RouterErrorInfo(error));
                } else {
                    eventHandler.onNaviSessionEvent(3, plan(plan));
                }
            }
        };
        handler.post(pendingRouting);
    }

    private static int check(RoutePlan plan) {
        if (plan.getStartPoint() == null || plan.getStartPoint().pos == null) {
            return 2;
        }
        if (plan.getEndPoint() == null || plan.getEndPoint().pos == null) {
            return 3;
        }
        if (plan.getWayPoints().isEmpty()
                && NaviCoreUtil.distance(plan.getStartPoint().pos, plan.getEndPoint().pos) < MIN_ROUTE_DISTANCE) {
            return 1;
        }
        return 0;
    }

    private static RouteCollection plan(RoutePlan plan) {
        List<Point> stops = new ArrayList<Point>();
        stops.add(plan.getStartPoint().pos);
        for (PoiFavorite way : plan.getWayPoints()) {
            stops.add(way.pos);
        }
        stops.add(plan.getEndPoint().pos);
        List<RouteBase> routes = new ArrayList<RouteBase>();
        List<List<Point>> shapes = new ArrayList<List<Point>>();
        for (int kind = 0; kind < 3; kind++) {
            List<Point> shape = new ArrayList<Point>();
            Set<Integer> wayPointIndexes = new HashSet<Integer>();
            shape.add(new Point(stops.get(0)));
            for (int i = 1; i < stops.size(); i++) {
                Point from = stops.get(i - 1);
                Point to = stops.get(i);
                Point corner = kind == 1 ? new Point(to.x, from.y) : new Point(from.x, to.y);
                if (kind != 0 && !corner.equals(from) && !corner.equals(to)) {
                    shape.add(corner);
                }
                if (!to.equals(shape.get(shape.size() - 1))) {
                    shape.add(new Point(to));
                }
                if (i < stops.size() - 1) {
                    wayPointIndexes.add(shape.size() - 1);
                }
            }
            if (shape.size() >= 2 && !shapes.contains(shape)) {
                shapes.add(shape);
                routes.add(new RouteBase(shape.toArray(new Point[0]), wayPointIndexes));
            }
        }
        return new RouteCollection(routes.toArray(new RouteBase[0]));
    }

    public void cancelRouting() {
        if (pendingRouting != null) {
            handler.removeCallbacks(pendingRouting);
            pendingRouting = null;
            report(10, null);
        }
    }

    public void takeRoute(RouteBase routeBase) {
        route = routeBase;
        travelledDistance = 0;
        spokenSegment = -1;
        report(14, routeBase);
    }

    public RouteBase getRoute() {
        return route;
    }

    public void removeRoute() {
        stopSimulationTicks();
        inSimulation = false;
        route = null;
        travelledDistance = 0;
    }

    /** Seconds left on the taken route at its planned speed. */
    int remainingTime() {
        if (route == null) {
            return 0;
        }
        return (int) Math.round(Math.max(0, route.getLength() - travelledDistance) / RouteBase.SPEED);
    }

    private final Runnable simulationTick = new Runnable() {
        @Override
        public void run() {
            if (!inSimulation || route == null) {
                return;
            }
            if (!simulationPaused
                    && moveTo(travelledDistance + RouteBase.SPEED * simulationSpeed * SIMULATION_TICK / 1000)) {
                inSimulation = false;
                report(17, null);
                return;
            }
            handler.postDelayed(this, SIMULATION_TICK);
        }
    };

    private final GpsTracker.GPSEventHandler gpsHandler = new GpsTracker.GPSEventHandler() {
        @Override
        public void onGPSEvent(int eventCode, Object info) {
            if (eventCode == 0 && route != null && !inSimulation && !naviPaused) {
                follow((Point) info);
            }
        }
    };

    /**
     * Places a fix on the nearest point of the taken route, or reports 15 when the route is too far from it. A point
     * closer to the end than the shortest route is at the end.
     */
    private void follow(Point fix) {
        Point[] shape = route.getShapePoints();
        int nearest = Integer.MAX_VALUE;
        double along = 0;
        double start = 0;
        for (int segment = 0; segment < route.getSegmentNumber(); segment++) {
            Point a = shape[segment];
            Point b = shape[segment + 1];
            double scale = Math.cos(Math.toRadians(a.y / 100000.0));
            double dx = (b.x - a.x) * scale;
            double dy = b.y - a.y;
            double t = dx == 0 && dy == 0 ? 1
                    : Math.max(0, Math.min(1, ((fix.x - a.x) * scale * dx + (fix.y - a.y) * dy) / (dx * dx + dy * dy)));
            int off = NaviCoreUtil.distance(fix, pointOn(segment, t));
            if (off < nearest) {
                nearest = off;
                along = start + t * route.getSegmentLength(segment);
            }
            start += route.getSegmentLength(segment);
        }
        if (nearest > OFF_ROUTE_DISTANCE) {
            report(15, null);
        } else if (moveTo(route.getLength() - along < MIN_ROUTE_DISTANCE ? route.getLength() : along)) {
            report(7, null);
        }
    }

    /** Places the car that far along the taken route and reports it there; true at the route's end. */
    private boolean moveTo(double distance) {
        travelledDistance = Math.min(route.getLength(), distance);
        reportPosition();
        return travelledDistance >= route.getLength();
    }

    /** The point at fraction t of a segment of the taken route. */
    private Point pointOn(int segment, double t) {
        Point[] shape = route.getShapePoints();
        return new Point((int) Math.round(shape[segment].x + (shape[segment + 1].x - shape[segment].x) * t),
                (int) Math.round(shape[segment].y + (shape[segment + 1].y - shape[segment].y) * t));
    }

    private void reportPosition() {
        int segment = 0;
        double start = 0;
        while (segment < route.getSegmentNumber() - 1 && start + route.getSegmentLength(segment) < travelledDistance) {
            start += route.getSegmentLength(segment);
            segment++;
        }
        int segmentLength = route.getSegmentLength(segment);
        Point car = pointOn(segment, segmentLength == 0 ? 1 : Math.min(1, (travelledDistance - start) / segmentLength));
        float heading = route.heading(segment);
        if (segment != spokenSegment) {
            spokenSegment = segment;
            NaviSpeaker.enqueue("前方" + Math.round(start + segmentLength - travelledDistance) + "米"
                    + route.getDescriptionItem(segment + 1, Integer.MAX_VALUE).title);
        }

        NaviSessionData data = new NaviSessionData();
        data.hasTurn = true;
        data.routeLength = route.getLength();
        data.travelledDistance = (int) Math.round(travelledDistance);
        data.distanceToTurn = (int) Math.round(Math.max(0, start + segmentLength - travelledDistance));
        data.turnIcon = route.getTurnIcon(segment + 1);
        data.roadName = route.getRoadName(segment);
        data.nextRoadName = segment + 1 < route.getSegmentNumber() ? route.getRoadName(segment + 1) : "";
        data.carPos = car;
        data.carOri = heading;
        report(8, data);

        SmoothNaviData smooth = new SmoothNaviData();
        smooth.carPos = new NdsPoint(car);
        smooth.carHeading = heading;
        smooth.mapHeading = 360 - heading;
        report(57, smooth);
    }

    private void stopSimulationTicks() {
        handler.removeCallbacks(simulationTick);
    }

    public void startSimulation() {
        if (route != null) {
            stopSimulationTicks();
            travelledDistance = 0;
            spokenSegment = -1;
            inSimulation = true;
            simulationPaused = false;
            report(16, null);
            handler.postDelayed(simulationTick, SIMULATION_TICK);
        }
    }

    /** Ends the simulation on the app's request; only an end reached by the engine reports 17. */
    public void endSimulation() {
        stopSimulationTicks();
        inSimulation = false;
        simulationPaused = false;
        travelledDistance = 0;
    }

    public boolean isInSimulation() {
        return inSimulation;
    }

    public void pauseSimulation() {
        simulationPaused = true;
    }

    public void resumeSimulation() {
        simulationPaused = false;
    }

    public boolean isSimulationPaused() {
        return simulationPaused;
    }

    public void setSimulationSpeed(float speed) {
        simulationSpeed = speed;
    }

    public float getSimulationSpeed() {
        return simulationSpeed;
    }

    public void pauseNavi() {
        naviPaused = true;
    }

    public void resumeNavi() {
        naviPaused = false;
    }

    public boolean isNaviPaused() {
        return naviPaused;
    }

    public void endManeualStartState() {
    }

    public void enableGpsVoice(boolean enable) {
        gpsVoice = enable;
    }

    public void setDataPreference(int preference) {
        dataPreference = preference;
    }

    public void setNaviStartVoiceMode(int mode) {
        naviStartVoiceMode = mode;
    }

    public void setGuidanceMode(int mode) {
        guidanceMode = mode;
    }

    public int getGuidanceMode() {
        return guidanceMode;
    }

    public TmcOptions getTmcOptions() {
        return tmcOptions;
    }

    public void setTmcOptions(TmcOptions options) {
        tmcOptions = options;
    }
}
