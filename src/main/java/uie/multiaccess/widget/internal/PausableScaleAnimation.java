/*
 * Scales a view horizontally from a starting factor (0 by default) to full width along a linear
 * curve, keeping the final frame; the Y scale stays at 1.
 */
package uie.multiaccess.widget.internal;

import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;

/**
 * An extension of {@link android.view.animation.ScaleAnimation} that supports
 * pause/resume feature during the animation.
 */
public class PausableScaleAnimation extends ScaleAnimation {

    private long elapsedOffset = 0;
    private boolean paused = false;

    public PausableScaleAnimation() {
        super(0.0f, 1.0f, 1.0f, 1.0f);
        setInterpolator(new LinearInterpolator());
        setFillAfter(true);
    }

    public PausableScaleAnimation(float fromX) {
        super(fromX, 1.0f, 1.0f, 1.0f);
        setInterpolator(new LinearInterpolator());
        setFillAfter(true);
    }

    /**
     * Pausing clears elapsedOffset so the next frame records it; resuming only clears the flag and
     * leaves the shifted start time in place.
     */
    public void togglePause() {
        if (paused) {
            paused = false;
        } else {
            elapsedOffset = 0;
            paused = true;
        }
    }

    /**
     * While paused, each frame sets start = now - elapsed: started at 1000 and paused at 1400,
     * elapsed is 400, so at 1600 the start becomes 1200 and progress holds at 400.
     */
    @Override
    public boolean getTransformation(long currentTime, Transformation outTransformation) {
        if (paused && elapsedOffset == 0) {
            elapsedOffset = currentTime - getStartTime();
        }
        if (paused) {
            setStartTime(currentTime - elapsedOffset);
        }
        return super.getTransformation(currentTime, outTransformation);
    }

}
