// Stand-in for the POI engine's "which side of the route" record of a route search result.
package com.ellaza.poiquery;

public class SideInfo {
	/** 0: left of the route in its direction of travel, 1: right. */
	public int side;
	/** Metres from the nearest route point. */
	public int distance;
}
