// Stand-in for the POI engine's reverse-geocoding result.
package com.ellaza.poiquery;

import android.graphics.Point;

public class ReverseGeocoderDetail {
	public String province;
	public String city;
	public String area;
	public String roadName;
	public String poiName;
	public String poiAddress;
	public String poiCity;
	public String poiDirection;
	public int distance;
	public int type;
	public Point pos;
	public Point naviPos;
}
