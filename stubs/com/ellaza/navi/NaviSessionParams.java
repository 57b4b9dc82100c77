// Stand-in for the navigation engine's session settings (com.ellaza.navi.NaviSessionParams).
package com.ellaza.navi;

public class NaviSessionParams {
    public int modules;
    public int expandViewWidth;
    public int expandViewHeight;
    public int expandViewSmallFontSize;
    public int expandViewBigFontSize;
    public boolean enableOnlineJunctionView;
    public boolean useNaviCoreGPS;
    public boolean allowTunnelGpsPredicting;
    public boolean allowObdGpsPredicting;
    public boolean autoTakeRoute;
    public boolean autoReroute;
}
