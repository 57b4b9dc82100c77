// Stand-in for the map SDK's GPS state tracker (com.ellaza.mapdal.GpsTracker): started by the navigation engine with
// its context, it follows the phone's GPS provider through LocationManager and tells its listeners event 0 with each
// fix (its point, 1/100000 degree) and 1 when the provider is turned off or reports its signal lost.
package com.ellaza.mapdal;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class GpsTracker {
    private static final long FIX_INTERVAL = 1000;
    private static final GpsTracker instance = new GpsTracker();
    private final List<GPSEventHandler> listeners = new ArrayList<GPSEventHandler>();
    private LocationManager manager;

    private final LocationListener receiver = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            report(0, new Point((int) Math.round(location.getLongitude() * 100000),
                    (int) Math.round(location.getLatitude() * 100000)));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (status != LocationProvider.AVAILABLE) {
                report(1, null);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
            report(1, null);
        }
    };

    public interface GPSEventHandler {
        void onGPSEvent(int eventCode, Object info);
    }

    public static GpsTracker getInstance() {
        return instance;
    }

    /** Follows the GPS provider of the context's LocationManager, on the main looper, instead of any earlier one. */
    public void start(Context context) {
        if (manager != null) {
            manager.removeUpdates(receiver);
        }
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, FIX_INTERVAL, 0, receiver,
                    Looper.getMainLooper());
        }
    }

    public void registerGpsTrackerListener(GPSEventHandler handler, Object userData) {
        if (!listeners.contains(handler)) {
            listeners.add(handler);
        }
    }

    private void report(int eventCode, Object info) {
        for (GPSEventHandler handler : new ArrayList<GPSEventHandler>(listeners)) {
            handler.onGPSEvent(eventCode, info);
        }
    }
}
