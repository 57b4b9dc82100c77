/*
 * Turns type-4 touch packets into Android MotionEvents and keeps gesture state across calls: the
 * last scaled point of each pointer ID, the IDs currently down, the gesture's down time, and a
 * base pair that maps the sender's clock onto local uptime. toMotionEvents() checks the header,
 * converts the optional trailing timestamp, then walks the 5-byte finger records. While at most
 * one finger is active, each call yields a single event. Packets that open or hold several fingers
 * become one MOVE, a DOWN plus POINTER_DOWN burst, or a POINTER_UP plus UP pair. reset() discards
 * this state.
 */
package uie.multiaccess.input;

import android.graphics.Point;
import android.graphics.PointF;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import uie.multiaccess.util.AppLog;

public class TouchPacketParser {
    /**
     * A map that has the active touch pointers, keyed by pointer ID.
     */
    private SparseArray<PointF> activePoints = new SparseArray<PointF>();
    /**
     * A list of active touch IDs to track current state of each touch.
     */
    private List<Byte> activeIds = new ArrayList<Byte>();
    /**
     * The downTime for the current gesture.
     */
    private long downTime = -1;

    /**
     * The baseDeviceTime and baseUptime (an elapsedRealtime() value) map the
     * timestamps of the sending device onto the local clock.
     */
    private long baseDeviceTime = -1;
    private long baseUptime = -1;

    /**
     * Setting baseDeviceTime to -1 makes the next timestamped packet rebase the clock mapping.
     */
    public void reset() {
        activePoints.clear();
        activeIds.clear();
        baseDeviceTime = -1;
        baseUptime = -1;
    }

    /**
     * Converts a UMA input packet, assumed to be 0x4, into the
     * Android {@link MotionEvent} equivalent.  The MotionEvent
     * will be in pixel coordinates for the screen where the touch is applied.
     * <p>
     * The parser tracks the state of the input packets and the current state
     * of each digit, so a single packet that lifts all digits is turned into
     * a sequence of events.
     *
     * @param valueBytes raw bytes of the input packet
     * @param screenScaleX ratio of UMA touch pad X coordinates to the Android drawing surface
     * @param screenScaleY ratio of UMA touch pad Y coordinates to the Android drawing surface
     * @param offset the pixel offset subtracted from the scaled coordinates
     * @return the {@link MotionEvent}s containing the input state of the digits.
     */
    public MotionEvent[] toMotionEvents(byte[] valueBytes, double screenScaleX, double screenScaleY, Point offset) {
        // Only packets whose first byte is 4 and that carry a finger count are handled; anything
        // else yields an empty array rather than an exception.
        if (valueBytes.length < 2 || valueBytes[0] != 4)
            return new MotionEvent[0];

        // Number of fingers in the packet
        short fingerCount = (short) (valueBytes[1] & 0xFF);
        // Each finger takes 5 bytes; a packet too short for its finger count is dropped
        if (valueBytes.length < 2 + (fingerCount * 5))
            return new MotionEvent[0];
        // Filled lazily by whichever branch builds the pointer list, and shared between the
        // per-finger loop and the multi-touch events built after it.
        MotionEvent.PointerProperties[] pointerProperties = null;
        MotionEvent.PointerCoords[] pointerCoords = null;

        // move time to close the gap between the uptimes on both devices
        long eventTime = 0;
        long deviceTime = 0;
        // An 8-byte big-endian sender timestamp may follow the finger records. With 2 fingers the
        // records end at byte 12 and the timestamp spans bytes 12 to 19, so the packet needs at
        // least 20 bytes. Without a timestamp the local uptime is used directly.
        if (valueBytes.length >= (2 + (fingerCount * 5) + 8)) {
            long currBaseUpTime;
            deviceTime = ((valueBytes[2 + (fingerCount * 5) + 0] & 0xFFL) << 56 |
                    (valueBytes[2 + (fingerCount * 5) + 1] & 0xFFL) << 48 |
                    (valueBytes[2 + (fingerCount * 5) + 2] & 0xFFL) << 40 |
                    (valueBytes[2 + (fingerCount * 5) + 3] & 0xFFL) << 32 |
                    (valueBytes[2 + (fingerCount * 5) + 4] & 0xFFL) << 24 |
                    (valueBytes[2 + (fingerCount * 5) + 5] & 0xFFL) << 16 |
                    (valueBytes[2 + (fingerCount * 5) + 6] & 0xFFL) << 8 |
                    (valueBytes[2 + (fingerCount * 5) + 7] & 0xFFL) << 0);

            // The base is kept in elapsedRealtime(), which keeps counting during deep sleep, while
            // MotionEvent times use uptimeMillis(). Both clocks are read here so their difference
            // can convert one to the other.
            currBaseUpTime = SystemClock.elapsedRealtime();
            long nowUpTime = SystemClock.uptimeMillis();

            // This is where the sender clock should read now if both clocks had advanced together
            // since the base was set.
            long syncTime = baseDeviceTime + (currBaseUpTime - baseUptime);

            // Sanity check: reset if more than 30 minutes drift
            if (baseDeviceTime < 0 || deviceTime - syncTime < -30 * 60 * 1000 || deviceTime - syncTime > 30 * 60 * 1000) {
                // Rebasing happens on the first timestamped packet (base -1) or when drift exceeds
                // 1,800,000 ms in either direction. After a rebase, deviceTime - baseDeviceTime is
                // 0.
                AppLog.info("Reset timestamp of touch events");

                // reset the starting point
                baseUptime = currBaseUpTime;
                baseDeviceTime = deviceTime;
            }
            // Example: right after a rebase the first two terms give currBaseUpTime and the last
            // term shifts that to nowUpTime, so the event is stamped now. A later packet whose
            // device time is 40 ms further on gets baseUptime + 40 plus the same shift, so it
            // keeps the sender's spacing rather than the arrival jitter.
            eventTime = baseUptime + (deviceTime - baseDeviceTime) + (nowUpTime - currBaseUpTime);
        } else
            eventTime = SystemClock.uptimeMillis();

        // True when a multi-finger packet opens a gesture. It sends every finger into the
        // multi-touch branch and selects the DOWN plus POINTER_DOWN burst after the loop.
        boolean pointerIdWasUp = false;
        // Several fingers while none is active: the gesture starts with a down and a pointer down
        if (fingerCount > 1 && activeIds.size() == 0)
            pointerIdWasUp = true;

        // Look at each message in the packet
        boolean penTip = false;
        // After the loop, touch holds the last finger's flag, which decides between a multi-touch
        // move or down and a lift.
        boolean touch = false;
        // Counts fingers dropped as cancels with no known point. Multi-touch slots are shifted
        // down by this count so the pointer arrays stay contiguous.
        short cancelCount = 0;
        // Raw X of the last finger, read after the loop to tell a cancel from a lift.
        short lastX = 0;
        for (int i = 2, fingerIndex = 0; fingerIndex < fingerCount;
             i += 5, fingerIndex++) {
            // In the flags byte, bit 7 is touch, bits 4 to 6 are the pointer ID (0 to 7) and bit 3
            // is the tip. The byte is sign-extended to int, but the masks keep the tests correct;
            // for example 0x98 gives touch true, ID 1, tip true.
            int packet = valueBytes[i];
            byte pointerId = (byte) ((packet >> 4) & 7);
            touch = ((packet & 0x80) > 0);
            penTip = ((packet & 8) > 0);

            // No tip state without a touch
            if (touch == false && penTip){
                penTip = false;
            }

            // Scale the UMA coordinates up to the screen coordinates for these X and Y placements.
            short x = (short) ((valueBytes[i + 1] & 0xFF) << 8 | (valueBytes[i + 2] & 0xFF));
            // Coordinates are big-endian signed 16-bit values, so a high byte with its top bit set
            // yields a negative X, as the cancel range below needs.
            short y = (short) ((valueBytes[i + 3] & 0xFF) << 8 | (valueBytes[i + 4] & 0xFF));
            lastX = x;
            // The offset is subtracted after scaling, so it is in screen pixels. For example, x
            // 1000 with scale 1.5 and offset 100 gives 1400.
            float scaledX = (float) (x * screenScaleX) - offset.x;
            float scaledY = (float) (y * screenScaleY) - offset.y;

            // A raw X at or below -20000 marks a cancel; reuse the last known point
            if (x <= -20000) {

                // Skip this touch if there is no known point for it
                PointF lastPoint = activePoints.get(pointerId);

                // A cancel for an ID with no stored point, such as one already lifted or
                // cancelled, produces no event.
                if (lastPoint == null) {
                    AppLog.error("Unexpected Touch Cancel (Cancel after Up or Cancel) x=%d, y=%d, tip=%s, tip=%s rawX=%d rawY=%d ", (int) scaledX, (int) scaledY, touch, penTip, (int) x, (int) y);
                    // Store number of cancelled events in packet
                    cancelCount++;
                    continue;
                }
                // The marker X carries no position, so the cancel or lift is reported at the
                // pointer's last stored point.
                scaledY = lastPoint.y;
                scaledX = lastPoint.x;
            } else {
                // Store the point of this ID
                activePoints.put(pointerId, new PointF(scaledX, scaledY));
            }

            // To make sense of the activeIds list, it is an array of active touches and
            // not the current touches in this packet

            if (pointerIdWasUp == false && (fingerCount == 1 || (fingerCount > 1 && activeIds.size() <= 1))) {
                // Single Touch detection

                // This event is a little more complicated for android, we have to track the
                // "active touches" as accurately as possible.
                int action = MotionEvent.ACTION_DOWN;
                // Every path in this branch either skips the finger or returns, so at most one
                // event comes from the packet. For example, with ID 0 down and a packet holding
                // IDs 0 and 1, ID 0 is skipped and ID 1 returns POINTER_DOWN.
                if (touch) {
                    // First finger down
                    if (activeIds.size() == 0) {
                        // downTime marks the gesture start; later events reuse it until the next
                        // first-finger DOWN.
                        downTime = eventTime;
                        activeIds.add(pointerId);
                        action = MotionEvent.ACTION_DOWN;
                    } else if (activeIds.indexOf(pointerId) != -1) {
                        // already a finger on the screen
                        if (fingerCount > 1) {
                            // skip this finger
                            continue;
                        } else {
                            // A lone finger that is already down reports a move.
                            action = MotionEvent.ACTION_MOVE;
                        }
                    } else {
                        activeIds.add(pointerId);
                        action = MotionEvent.ACTION_POINTER_DOWN;
                    }
                } else {
                    // A non-touching record with X in (-25000, -20000] is a cancel that ends the
                    // whole gesture. X at -25000 or below is handled as an ordinary lift at the
                    // stored point.
                    if (x <= -20000 && x > -25000) {
                        activeIds.clear();
                        activePoints.clear();
                        action = MotionEvent.ACTION_CANCEL;
                    } else {
                        if (activeIds.size() > 1) {
                            // If other IDs are still active, only this pointer goes up; the last
                            // remaining finger produces UP.
                            action = MotionEvent.ACTION_POINTER_UP;
                        } else {
                            action = MotionEvent.ACTION_UP;
                        }

                        // The Byte cast selects remove(Object). With a plain byte the call would
                        // resolve to remove(int) and delete by index.
                        activeIds.remove((Byte) pointerId);

                        // If this is the last finger up reset
                        if (action == MotionEvent.ACTION_UP) {
                            activePoints.clear();
                        }
                    }
                }

                if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
                    // Event with a pointer touched/liftoff are an extra index in the flags

                    int touchCount = activePoints.size();
                    // The arrays cover every stored point, not just this packet's fingers, because
                    // POINTER_DOWN and POINTER_UP list all pointers that are down.
                    if (pointerProperties == null)
                        pointerProperties = new MotionEvent.PointerProperties[touchCount];
                    if (pointerCoords == null)
                        pointerCoords = new MotionEvent.PointerCoords[touchCount];

                    for (int touchIndex = 0; touchIndex < touchCount; touchIndex++) {
                        // SparseArray keeps its keys sorted, so pointers appear in ascending ID
                        // order and indexOfKey below returns the same position.
                        Integer key = activePoints.keyAt(touchIndex);
                        PointF lastPoint = activePoints.get(key);
                        pointerProperties[touchIndex] = new MotionEvent.PointerProperties();
                        pointerProperties[touchIndex].id = key;
                        pointerProperties[touchIndex].toolType = MotionEvent.TOOL_TYPE_FINGER;
                        pointerCoords[touchIndex] = new MotionEvent.PointerCoords();
                        pointerCoords[touchIndex].x = lastPoint.x;
                        pointerCoords[touchIndex].y = lastPoint.y;
                        pointerCoords[touchIndex].pressure = 1;
                        pointerCoords[touchIndex].size = 1;
                    }

                    // the pointer's index goes into the index part of the action
                    int pointerActionIndex = (activePoints.indexOfKey(pointerId) << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
                    // Example: with IDs 0 and 2 stored and ID 2 lifting, index 1 is shifted into
                    // the action's pointer-index bits.
                    action = action | pointerActionIndex;
                    // Drop the lifted pointer once its event is built
                    if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
                        // The lifted point is deleted only after the arrays are filled, because
                        // the event must still include it.
                        activePoints.delete(pointerId);
                    }

                    // Button state is 4 when the tip bit is set and 0 otherwise; the other
                    // trailing arguments stay at zero.
                    return new MotionEvent[]{MotionEvent.obtain(downTime, eventTime, action, touchCount, pointerProperties, pointerCoords, 0, penTip ? 4 : 0, 0, 0, 0, 0, 0, 0)};

                } else {
                    // Single touch event follows

                    pointerProperties = new MotionEvent.PointerProperties[1];
                    pointerProperties[0] = new MotionEvent.PointerProperties();
                    pointerProperties[0].id = pointerId;
                    pointerProperties[0].toolType = MotionEvent.TOOL_TYPE_FINGER;
                    pointerCoords = new MotionEvent.PointerCoords[1];
                    pointerCoords[0] = new MotionEvent.PointerCoords();

                    pointerCoords[0].x = scaledX;
                    pointerCoords[0].y = scaledY;

                    return new MotionEvent[]{MotionEvent.obtain(downTime, eventTime, action, 1, pointerProperties, pointerCoords, 0, penTip ? 4 : 0, 0, 0, 0, 0, 0, 0)};
                }
            } else {
                // Multitouch cases
                if (pointerIdWasUp || (fingerCount > 1 && activeIds.size() >= 2)) {
                    // Find out if current gesture is single touch to multitouch
                    if (pointerIdWasUp)
                        activeIds.add(pointerId);

                    // Sized by the packet's finger count and filled at fingerIndex - cancelCount.
                    // For example, with fingers [cancel without point, A, B], A lands in slot 0
                    // and B in slot 1.
                    if (pointerProperties == null)
                        pointerProperties = new MotionEvent.PointerProperties[fingerCount];
                    if (pointerCoords == null)
                        pointerCoords = new MotionEvent.PointerCoords[fingerCount];

                    pointerProperties[fingerIndex - cancelCount] = new MotionEvent.PointerProperties();
                    pointerProperties[fingerIndex - cancelCount].id = pointerId;
                    pointerProperties[fingerIndex - cancelCount].toolType = MotionEvent.TOOL_TYPE_FINGER;

                    pointerCoords[fingerIndex - cancelCount] = new MotionEvent.PointerCoords();
                    pointerCoords[fingerIndex - cancelCount].x = scaledX;
                    pointerCoords[fingerIndex - cancelCount].y = scaledY;
                    pointerCoords[fingerIndex - cancelCount].pressure = 1;
                    pointerCoords[fingerIndex - cancelCount].size = 1;
                }
            }
        }

        // Multi-touch event
        if (fingerCount > 1) {
            // touch is the last finger's flag, so that finger decides whether the whole packet
            // counts as held or lifted.
            if (touch) {
                // Multi-touch MOVE with all pointers as a single event
                if (pointerIdWasUp == false) {
                    // All fingerCount slots are passed as the pointers of one MOVE.
                    return new MotionEvent[]{MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_MOVE, fingerCount, pointerProperties, pointerCoords, 0, 0, 0, 0, 0, 0, 0, 0)};
                } else {

                    // Slot 1 is set aside while the first event is built and is restored
                    // afterwards. The DOWN carries only the pointer in slot 0.
                    MotionEvent.PointerProperties firstPointerProperty = pointerProperties[1];
                    MotionEvent.PointerCoords firstPointerCoord = pointerCoords[1];

                    pointerProperties[1] = null;
                    pointerCoords[1] = null;
                    // Send a single touch event followed by a secondary touch event for each further pointer
                    downTime = eventTime;
                    // There is one event per non-cancelled finger, and event k lists k + 1
                    // pointers with pointer index k. Three fingers give a DOWN with 1 pointer,
                    // then POINTER_DOWN index 1 with 2 pointers and index 2 with 3.
                    MotionEvent[] events = new MotionEvent[fingerCount - cancelCount];
                    events[0] = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, 1, pointerProperties, pointerCoords, 0, penTip ? 4 : 0, 0, 0, 0, 0, 0, 0);
                    pointerProperties[1] = firstPointerProperty;
                    pointerCoords[1] = firstPointerCoord;
                    for (int downIndex = 1; downIndex < events.length; downIndex++) {
                        // the pointer's index goes into the index part of the action
                        int pointerActionIndex = (downIndex << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
                        events[downIndex] = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_POINTER_DOWN | pointerActionIndex, downIndex + 1, pointerProperties, pointerCoords, 0, penTip ? 4 : 0, 0, 0, 0, 0, 0, 0);
                    }
                    return events;
                }
            } else {
                // A lift of several fingers becomes a POINTER_UP for index 0, followed by an UP
                // for the one remaining pointer.
                int action = MotionEvent.ACTION_POINTER_UP;
                int fakeAction = MotionEvent.ACTION_UP;
                // Peek at the last raw X: in the cancel range this is a cancel that
                // looks like an up
                if (lastX <= -20000 && lastX > -25000) {
                    action = MotionEvent.ACTION_CANCEL;
                    fakeAction = MotionEvent.ACTION_CANCEL;
                }

                // Gesture state is cleared here; the events below are built only from the arrays.
                activeIds.clear();
                activePoints.clear();

                int activeCount = fingerCount - cancelCount;
                if (activeCount > 0) {
                    MotionEvent[] events = new MotionEvent[2];

                    // This first event lists all activeCount pointers and carries pointer index 0
                    // in its action.
                    events[0] = MotionEvent.obtain(downTime, eventTime, action, activeCount, pointerProperties, pointerCoords, 0, 0, 0, 0, 0, 0, 0, 0);
                    // move the last id up front
                    pointerProperties[0] = pointerProperties[activeCount - 1];
                    // Slot activeCount - 1 is copied into slot 0, so the single-pointer event that
                    // follows reports the last finger. With two fingers, the UP carries the second
                    // finger's ID and point.
                    pointerCoords[0] = pointerCoords[activeCount - 1];
                    events[1] = MotionEvent.obtain(downTime, eventTime, fakeAction, 1, pointerProperties, pointerCoords, 0, 0, 0, 0, 0, 0, 0, 0);
                    return events;
                }
            }
        }
        // Reached when no event was built: for example a single record that was an orphan cancel,
        // a packet with zero fingers, or a lift where every finger was an orphan cancel.
        return new MotionEvent[0];
    }

}
