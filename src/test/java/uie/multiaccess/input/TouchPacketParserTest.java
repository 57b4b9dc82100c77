package uie.multiaccess.input;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TouchPacketParserTest {

    /** A one-finger head-unit touch report (type 4): flags (touch bit, pointer id), x, y. */
    private static byte[] finger(int id, boolean touching, int x, int y) {
        return new byte[] {4, 1, (byte) ((touching ? 0x80 : 0) | id << 4),
                (byte) (x >> 8), (byte) x, (byte) (y >> 8), (byte) y};
    }

    @Test
    public void liftedSecondFingerLeavesTheGesture() {
        TouchPacketParser parser = new TouchPacketParser();
        Point offset = new Point(0, 0);
        assertEquals(MotionEvent.ACTION_DOWN, parser.toMotionEvents(finger(0, true, 10, 10), 2, 2, offset)[0].getAction());
        MotionEvent second = parser.toMotionEvents(finger(1, true, 50, 50), 2, 2, offset)[0];
        assertEquals(MotionEvent.ACTION_POINTER_DOWN, second.getActionMasked());
        assertEquals(2, second.getPointerCount());
        MotionEvent up = parser.toMotionEvents(finger(1, false, 50, 50), 2, 2, offset)[0];
        assertEquals(MotionEvent.ACTION_POINTER_UP, up.getActionMasked());
        assertEquals(1, up.getActionIndex());

        // A third finger joins the one still down: the lifted one must not come back with it.
        MotionEvent third = parser.toMotionEvents(finger(2, true, 90, 90), 2, 2, offset)[0];
        assertEquals(MotionEvent.ACTION_POINTER_DOWN, third.getActionMasked());
        assertEquals(2, third.getPointerCount());
        assertEquals(0, third.getPointerId(0));
        assertEquals(2, third.getPointerId(1));
        assertEquals(180f, third.getX(1), 0f);
    }

    @Test
    public void cancelEndsTheWholeGestureSoTheNextTouchIsADown() {
        TouchPacketParser parser = new TouchPacketParser();
        Point offset = new Point(0, 0);
        parser.toMotionEvents(finger(0, true, 10, 10), 2, 2, offset);
        parser.toMotionEvents(finger(1, true, 50, 50), 2, 2, offset);
        // x in -25000..-20000 cancels
        assertEquals(MotionEvent.ACTION_CANCEL, parser.toMotionEvents(finger(1, false, -21000, 50), 2, 2, offset)[0].getActionMasked());
        MotionEvent next = parser.toMotionEvents(finger(2, true, 90, 90), 2, 2, offset)[0];
        assertEquals(MotionEvent.ACTION_DOWN, next.getActionMasked());
        assertEquals(1, next.getPointerCount());
    }
}
