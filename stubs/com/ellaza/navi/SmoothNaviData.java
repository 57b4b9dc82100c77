// Stand-in for the navigation engine's smooth car position (com.ellaza.navi.SmoothNaviData).
package com.ellaza.navi;

import com.ellaza.mapdal.NdsPoint;

public class SmoothNaviData {
    public NdsPoint carPos;
    public float carHeading;
    public float mapHeading;
}
