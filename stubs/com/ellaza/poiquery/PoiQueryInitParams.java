// Stand-in for the offline POI engine's start-up parameters (the stand-in needs none).
package com.ellaza.poiquery;

public class PoiQueryInitParams {
}
