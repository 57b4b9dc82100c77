/*
 * Places child i at 180 + (i - offset) * 360 / count degrees, so the child numbered offset sits at
 * the bottom under the cursor. getKeyAt inverts this formula and wraps with floorMod, so offset
 * may grow or shrink without limit.
 */
package uie.multiaccess.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import uie.multiaccess.R;

/**
 * A ring of keys turned by the rotary controller. Each child TextView is one slot of the ring,
 * in order, spread evenly around the circle; its text is the key: "" for a blank slot, "BS" for
 * backspace, " " for space, or the character it enters. The key facing 180 degrees (the bottom
 * of the ring) is the one under the cursor.
 */
public class UMADialView extends FrameLayout {
    private final String dialName;
    /**
     * Number of slots the ring has turned; it is never reduced modulo the child count.
     */
    private int offset;

    public UMADialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.dialview);
        dialName = a.getString(R.styleable.dialview_dial_name);
        a.recycle();
    }

    /**
     * @param angle clockwise from the top of the ring, in degrees.
     * @return the key at that angle.
     */
    public String getKeyAt(int angle) {
        int count = getChildCount();
        if (count == 0) {
            return "";
        }
        // Example with 8 keys: angle 225 gives round(45*8/360f) = 1, and with offset 10 the slot
        // is 11, which floorMod turns into child 3; an offset of -1 at 180 gives child 7.
        int slot = Math.round((angle - 180) * count / 360f) + offset;
        CharSequence text = ((TextView) getChildAt(Math.floorMod(slot, count))).getText();
        return text == null ? "" : text.toString();
    }

    /** Turns the ring by one slot so that the next key comes to 180 degrees. */
    public void rotateForward() {
        offset++;
        requestLayout();
    }

    /** Turns the ring by one slot so that the previous key comes to 180 degrees. */
    public void rotateBackward() {
        offset--;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int count = getChildCount();
        int centerX = (right - left) / 2;
        int centerY = (bottom - top) / 2;
        // Half the smaller side; each key is pulled in by its half width or half height so that it
        // stays inside the view.
        int radius = Math.min(centerX, centerY);
        for (int i = 0; i < count; i++) {
            View key = getChildAt(i);
            int halfWidth = key.getMeasuredWidth() / 2;
            int halfHeight = key.getMeasuredHeight() / 2;
            // Clockwise from the top: x follows sin and y follows minus cos, so 180 degrees puts
            // the key at the bottom centre.
            double angle = Math.toRadians(180 + (i - offset) * 360.0 / count);
            int x = centerX + (int) ((radius - halfWidth) * Math.sin(angle));
            int y = centerY - (int) ((radius - halfHeight) * Math.cos(angle));
            key.layout(x - halfWidth, y - halfHeight, x + halfWidth, y + halfHeight);
        }
    }

    @Override
    public String toString() {
        // Shows the dial's name and the key under the cursor.
        return "UMADialView(" + dialName + ") " + getKeyAt(180);
    }
}
