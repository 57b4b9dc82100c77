// Stand-in for the map engine's administrative-area record (interim copy with the members the POI area uses:
// the ids are the city codes of the POI data; the map-engine stand-in replaces it).
package com.ellaza.mapdal;

import com.ellaza.poiquery.PoiData;

public class WmrObject {
	public String chsName;

	public WmrObject(int id) {
		chsName = PoiData.cityName(id);
	}
}
