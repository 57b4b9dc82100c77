// Stand-in for the navigation engine's camera warnings (com.ellaza.navi.CameraSystem); the stand-in has no
// camera data, so there are never cameras ahead.
package com.ellaza.navi;

public class CameraSystem {
    public static CameraData[] getCameras() {
        return new CameraData[0];
    }
}
