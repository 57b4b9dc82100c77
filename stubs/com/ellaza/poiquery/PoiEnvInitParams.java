// Stand-in for the online POI environment's start-up parameters (the stand-in needs none).
package com.ellaza.poiquery;

public class PoiEnvInitParams {
}
