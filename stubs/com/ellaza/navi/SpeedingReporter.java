// Stand-in for the navigation engine's speeding warner (com.ellaza.navi.SpeedingReporter): it keeps its
// settings; with no speed-limit data it never warns.
package com.ellaza.navi;

public class SpeedingReporter {
    private static boolean inited;
    private static boolean enabled;
    private static boolean enabledInSimulation;
    private static int strategy;

    public static void init() {
        inited = true;
    }

    public static void enable(boolean enable) {
        enabled = enable;
    }

    public static void enableInSimulation(boolean enable) {
        enabledInSimulation = enable;
    }

    public static void setStrategy(int s) {
        strategy = s;
    }
}
