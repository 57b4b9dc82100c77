// Stand-in for the online POI engine's result item (filled by PoiSearch from the search server's answer).
package com.ellaza.poiquery;

import android.graphics.Point;

public class PoiItem {
	public String name;
	public String typeName;
	public String phoneNum;
	public String address;
	public Point position;
	public Point entryPoint;
	public int distance;
}
