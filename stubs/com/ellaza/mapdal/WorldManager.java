// Stand-in for the map engine's administrative-area manager (interim copy with the members the POI area uses:
// the region of a point is the city of the nearest entry of the POI data; the map-engine stand-in replaces it).
package com.ellaza.mapdal;

import android.graphics.Point;

import com.ellaza.poiquery.PoiData;

public class WorldManager {
	private static final WorldManager INSTANCE = new WorldManager();

	public static WorldManager getInstance() {
		return INSTANCE;
	}

	public void init() {
	}

	public void cleanup() {
	}

	public String getRegionNameByPosition(Point point, int level) {
		PoiData.Entry e = point == null ? null : PoiData.nearest(point);
		return e == null ? null : e.city;
	}
}
