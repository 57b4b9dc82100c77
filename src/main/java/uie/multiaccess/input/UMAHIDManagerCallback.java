package uie.multiaccess.input;

import android.view.MotionEvent;

/**
 * Callback class for UMAHIDManager.
 * The class defines interfaces which MultiAccess API HID manager used to
 * communicate with application.<br>
 * These methods are invoked on a thread managed by the HID manager.<br>
 * <br>
 * For example, an application can create a new instance of this class and
 * pass it as parameter in UMAHIDManager#initialize. When the HID manager
 * receives key event, the onDoubleClickEvent method of the callback object
 * will be invoked as a callback.<br>
 * <p>
 */
public class UMAHIDManagerCallback {

    /**
     * Called when the device rotated.
     * The direction of rotation is indicated by parameter {@code move}.
     * <p>
     * @param distance The distance of rotated movement
     * @param move {@link UMAHIDConstants#ROTATE_CLOCKWISE} or {@link UMAHIDConstants#ROTATE_ANTI_CLOCKWISE}
     * <p>
     */
    public void onRotateEvent(int distance, int move) {

    }

    /**
     * Called when the device translated.
     * <p>
     * @param distanceX The distance of translated movement along the x axis
     * @param distanceY The distance of translated movement along the y axis
     * <p>
     */
    public void onTranslateEvent(int distanceX, int distanceY) {

    }

    /**
     * Called when user pressed a button on the device.
     * The pressed button is indicated by parameter {@code buttonID}.
     * <p>
     * @param buttonID The ID of pressed button, e.g. {@link UMAHIDConstants#BUTTON_MAIN}, {@link UMAHIDConstants#BUTTON_BACK} etc.
     * <p>
     */
    public void onPressDownButtonEvent(int buttonID) {

    }

    /**
     * Called when user released a button on the device.
     * The released button is indicated by parameter {@code buttonID}.
     * <p>
     * @param buttonID The ID of released button, e.g. {@link UMAHIDConstants#BUTTON_MAIN}, {@link UMAHIDConstants#BUTTON_BACK} etc.
     * <p>
     */
    public void onPressUpButtonEvent(int buttonID) {

    }

    /**
     * Called when user double-clicked a button on the device.
     * The pressed button is indicated by parameter {@code buttonID}.
     * <p>
     * @param buttonID The ID of double-clicked button, e.g. {@link UMAHIDConstants#BUTTON_MAIN}, {@link UMAHIDConstants#BUTTON_BACK}
     *                 etc.
     * <p>
     */
	public void onDoubleClickEvent(int buttonID) {

    }

    /**
     * Called when user long-pressed a button on the device.
     * The pressed button is indicated by parameter {@code buttonID} and the gesture
     * state is indicated by parameter {@code state}.<br>
     * The gesture state could have value of
     * {@link UMAHIDConstants#GESTURE_STATE_BEGAN} or {@link UMAHIDConstants#GESTURE_STATE_ENDED}.
     * <p>
     * @param buttonID The ID of long-pressed button, e.g. {@link UMAHIDConstants#BUTTON_MAIN}, {@link UMAHIDConstants#BUTTON_BACK} etc.
     * <p>
     * @param state The state that button has been long pressed.
     * <p>
     */
    public void onLongPressButtonEvent(int buttonID, int state) {

    }

    /**
     * Called when the accelerometer data received.
     * <p>
     * @param sensor An instance of {@link UMASensorEvent} contains timestamp and
     * X, Y, Z vector of sensor data.
     * <p>
     */
    public void onAccelerometerUpdateEvent(UMASensorEvent sensor) {

    }

    /**
     * Called when the touch event detected on HID TSD.
     * <p>
     * @param event the touch event
     * <p>
     */
    public void onTouchEvent(MotionEvent event) {

    }

    /**
     * Called when a remote device has been discovered.
     * <p>
     * @param device An instance of {@link UMAInputDevice} which reflects
     * the remote device just discovered.
     * <p>
     */
    public void onInputDeviceDiscovered(UMAInputDevice device) {

    }

    /**
     * Called when UMAHIDManager has initiated remote device discovery process.
     */
    public void onInputDeviceDiscoveryStarted() {

    }

    /**
     * Called when the remote device discovery process has stopped.
     * The parameter {@code reason} indicates the reason why the discovery
     * process stopped.
     * <p>
     * @param reason The reason why the discovery process stopped.
     * <p>
     */
    public void onInputDeviceDiscoveryStopped(int reason) {

    }

    /**
     * Called when the HID manager has successfully connected to a remote
     * device, which is represented in parameter {@code device}.
     * <p>
     * @param device An instance of {@link UMAInputDevice} which reflects
     * the remote device.
     * <p>
     */
    public void onInputDeviceConnected(UMAInputDevice device) {

    }

    /**
     * Called when HID manager fail to connect to a remote
     * device.
     * <p>
     * @param error An integer representing the error occurred.
     * <p>
     */
    public void onInputDeviceFailToConnect(int error) {

    }

    /**
     * Called when HID manager has disconnected from a remote
     * device, which is represented in parameter {@code device}.
     * <p>
     * @param device An instance of {@link UMAInputDevice} which reflects
     * the remote device.
     * <p>
     */
	public void onInputDeviceDisconnected(UMAInputDevice device) {

    }
}
