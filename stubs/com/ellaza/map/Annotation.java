// Stand-in for the map SDK's map mark (com.ellaza.map.Annotation): an icon at a point, with a title.
package com.ellaza.map;

import android.graphics.Point;

public class Annotation {
    private final int type;
    private Point position;
    private final int iconId;
    private final Vector2DF pivot;
    private String title;
    private boolean selected;
    private boolean clickable;
    private boolean hidden;
    private boolean calloutShown;

    public Annotation(int type, Point position, int iconId, Vector2DF pivot) {
        this.type = type;
        this.position = position;
        this.iconId = iconId;
        this.pivot = pivot;
    }

    public int getIconId() {
        return iconId;
    }

    public Point getPosition() {
        return position;
    }

    public void setPosition(Point position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void showCallout(boolean show) {
        calloutShown = show;
    }
}
