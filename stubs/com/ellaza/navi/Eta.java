// Stand-in for the navigation engine's arrival estimate (com.ellaza.navi.Eta): the time left on the session's
// taken route, in seconds.
package com.ellaza.navi;

public class Eta {
    public int getRemainingTime() {
        return NaviSession.getInstance().remainingTime();
    }
}
