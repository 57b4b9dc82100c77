// Stand-in for the map SDK's location client, over android.location.LocationManager: start() asks the GPS and the
// network provider for updates at the option's intervals and passes every fix to the listeners.
package com.ellaza.android.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
	private final LocationManager manager;
	private final List<LocationListener> listeners = new CopyOnWriteArrayList<LocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final LocationListener dispatcher = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			for (LocationListener listener : listeners) {
				listener.onLocationChanged(location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			for (LocationListener listener : listeners) {
				listener.onStatusChanged(provider, status, extras);
			}
		}

		@Override
		public void onProviderEnabled(String provider) {
			for (LocationListener listener : listeners) {
				listener.onProviderEnabled(provider);
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			for (LocationListener listener : listeners) {
				listener.onProviderDisabled(provider);
			}
		}
	};

	public LocationClient(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void enableDebug(boolean enable, String path) {
	}

	public void setOption(LocationClientOption option) {
		this.option = option;
	}

	public LocationClientOption getOption() {
		return option;
	}

	public void addListener(LocationListener listener) {
		listeners.add(listener);
	}

	public void removeAllListener() {
		listeners.clear();
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		List<String> providers = manager.getAllProviders();
		if (providers.contains(LocationManager.GPS_PROVIDER)) {
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.getScanSpanGPS(), 0, dispatcher,
					Looper.getMainLooper());
		}
		if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
			manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, option.getScanSpanNetWork(), 0,
					dispatcher, Looper.getMainLooper());
		}
		started = true;
	}

	public void stop() {
		manager.removeUpdates(dispatcher);
		started = false;
	}
}
