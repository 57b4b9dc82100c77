// Stand-in for the POI engine's offline suggestion record.
package com.ellaza.poiquery;

public class GeneralPoiSuggestObject {
	public int cityId;
	public String cityName;
	public String keyword;
	public int type;
}
