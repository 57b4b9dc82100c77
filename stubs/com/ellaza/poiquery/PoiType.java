// Stand-in for the POI engine's type node (one line "T" of pois.tsv).
package com.ellaza.poiquery;

public class PoiType {
	public int id;
	public String name;
	public boolean isFinal;
}
