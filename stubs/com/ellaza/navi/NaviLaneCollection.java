// Stand-in for the navigation engine's lane guidance (com.ellaza.navi.NaviLaneCollection); the stand-in
// engine has no lane data.
package com.ellaza.navi;

public class NaviLaneCollection {
    public int num;
}
