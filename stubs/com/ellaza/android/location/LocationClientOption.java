// Stand-in for the map SDK's location options: scan intervals of the GPS and network providers.
package com.ellaza.android.location;

public class LocationClientOption {
	private int priority;
	private int resultType;
	private long scanSpanGPS = 1000;
	private long scanSpanNetWork = 1000;

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setResultType(int resultType) {
		this.resultType = resultType;
	}

	public void setScanSpanGPS(long millis) {
		this.scanSpanGPS = millis;
	}

	public long getScanSpanGPS() {
		return scanSpanGPS;
	}

	public void setScanSpanNetWork(long millis) {
		this.scanSpanNetWork = millis;
	}

	public long getScanSpanNetWork() {
		return scanSpanNetWork;
	}
}
