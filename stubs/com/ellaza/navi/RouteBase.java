// Stand-in for the navigation engine's route (interim copy with the members the POI area uses; the
// navigation-engine stand-in replaces it).
package com.ellaza.navi;

import android.graphics.Point;

public class RouteBase {
	private final Point[][] segments;

	public RouteBase(Point[][] segments) {
		this.segments = segments;
	}

	public int getSegmentNumber() {
		return segments.length;
	}

	public Point[] getSegmentFinePoints(int index) {
		return segments[index];
	}
}
