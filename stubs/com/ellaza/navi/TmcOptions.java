// Stand-in for the navigation engine's traffic options (com.ellaza.navi.TmcOptions); times in seconds.
package com.ellaza.navi;

public class TmcOptions {
    public boolean enableTmcReroute;
    public int rerouteCheckInterval;
    public int minTimeSaved;

    public TmcOptions(boolean enableTmcReroute, int rerouteCheckInterval, int minTimeSaved) {
        this.enableTmcReroute = enableTmcReroute;
        this.rerouteCheckInterval = rerouteCheckInterval;
        this.minTimeSaved = minTimeSaved;
    }
}
