// Stand-in for the map SDK's mark with its own bitmap (com.ellaza.map.CustomAnnotation).
package com.ellaza.map;

import android.graphics.Bitmap;
import android.graphics.Point;

public class CustomAnnotation extends Annotation {
    private final Bitmap bitmap;

    public CustomAnnotation(int type, Point position, int iconId, Vector2DF pivot, Bitmap bitmap) {
        super(type, position, iconId, pivot);
        this.bitmap = bitmap;
    }
}
