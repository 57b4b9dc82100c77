// Stand-in for the map SDK's GPS state tracker (com.ellaza.mapdal.GpsTracker): keeps its listeners; there
// is no receiver here, so it reports nothing on its own.
package com.ellaza.mapdal;

import java.util.ArrayList;
import java.util.List;

public class GpsTracker {
    private static final GpsTracker instance = new GpsTracker();
    private final List<GPSEventHandler> listeners = new ArrayList<GPSEventHandler>();

    public interface GPSEventHandler {
        void onGPSEvent(int eventCode, Object info);
    }

    public static GpsTracker getInstance() {
        return instance;
    }

    public void registerGpsTrackerListener(GPSEventHandler handler, Object userData) {
        if (!listeners.contains(handler)) {
            listeners.add(handler);
        }
    }
}
