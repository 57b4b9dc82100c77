// Stand-in for the navigation engine's junction view (com.ellaza.navi.ExpandView). The stand-in has no
// junction pictures, so there is never one to show; it keeps the size and options it is given.
package com.ellaza.navi;

import android.graphics.Bitmap;
import android.util.SparseBooleanArray;

public class ExpandView {
    private static boolean available;
    private static boolean closed;
    private static int width;
    private static int height;
    private static final SparseBooleanArray options = new SparseBooleanArray();

    public static boolean shouldDisplay() {
        return available && !closed;
    }

    public static boolean shouldDisplayOpenButton() {
        return available && closed;
    }

    public static void closeOnce() {
        closed = true;
    }

    public static void open() {
        closed = false;
    }

    public static void render(Bitmap bitmap) {
    }

    public static void resizeScreen(int w, int h) {
        width = w;
        height = h;
    }

    public static void setOtherConfig(int option, boolean value) {
        options.put(option, value);
    }
}
