// Stand-in for the POI engine's type tree, read from the "T" lines of pois.tsv; 0xffff ends a chain.
package com.ellaza.poiquery;

import java.util.Map;

public class PoiTypeManager {
	private static final int END = 0xffff;
	private static final PoiTypeManager INSTANCE = new PoiTypeManager();

	public static PoiTypeManager getInstance() {
		return INSTANCE;
	}

	public int getRoot() {
		return 0;
	}

	public int getFirstChild(int id) {
		for (Map.Entry<Integer, Integer> e : PoiData.PARENTS.entrySet()) {
			if (e.getValue() == id) {
				return e.getKey();
			}
		}
		return END;
	}

	public int getNextSibling(int id) {
		Integer parent = PoiData.PARENTS.get(id);
		boolean passed = false;
		for (Map.Entry<Integer, Integer> e : PoiData.PARENTS.entrySet()) {
			if (passed && e.getValue().equals(parent)) {
				return e.getKey();
			}
			passed |= e.getKey() == id;
		}
		return END;
	}

	public PoiType getObjectById(int id) {
		return PoiData.TYPES.get(id);
	}
}
