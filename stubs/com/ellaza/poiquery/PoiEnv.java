// Stand-in for the online POI environment that PoiSearch runs in: init and cleanup only.
package com.ellaza.poiquery;

public class PoiEnv {
	private static final PoiEnv INSTANCE = new PoiEnv();
	private boolean inited;

	public static PoiEnv getInstance() {
		return INSTANCE;
	}

	public void init(PoiEnvInitParams params) {
		inited = true;
	}

	public boolean isInited() {
		return inited;
	}

	public void cleanup() {
		inited = false;
	}
}
