// Stand-in for the map engine's POI record (interim copy with the fields the POI area uses; the map-engine
// stand-in of com.ellaza.mapdal replaces it).
package com.ellaza.mapdal;

import android.graphics.Point;

public class PoiFavorite {
	public String name;
	public Point pos;
	public Point displayPos;
	public String address;
	public String phoneNumber;
	public String typeName;
	public int type;
	public long poiId;

	public PoiFavorite() {
	}

	public PoiFavorite(Point pos) {
		this.pos = pos;
		this.displayPos = pos;
	}
}
