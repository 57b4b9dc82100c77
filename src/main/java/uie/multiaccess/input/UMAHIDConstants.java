package uie.multiaccess.input;

/**
 * HID constants defined in MultiAccess API.
 */
public interface UMAHIDConstants
{
	/**
	 * Connection mode - manually connect to BLE device. When you search for
	 * BLE device in UMAHIDManager#StartDiscovery and manager found a device,
	 * the discovery callback onInputDeviceDiscovered will be called with
	 * device information. You must explicitly call UMAHIDManager#connectToHIDDevice
	 * and passed in a device MAC address you want to connect.
	 */
	public final static int BLE_MANUAL_CONNECTION = 1;

    /**
     * Connection mode - automatically connect to BLE device. When you set this
     * connection mode, the UMAHIDManager will automatically connect to any
     * discovered device. If you set HID device MAC address in UMAHIDManagerParameter,
     * it will only connect to the device with this address (call to
     * UMAHIDManager#connectToHIDDevice will be ignored).
     */
	public final static int BLE_AUTO_CONNECTION = 2;

	/**
	 * Button event - Main button<br>
     * For HID with multiple buttons, the main button is the button next to D-Pad.<br>
     * For HID with a single button, it plays a role as "main button".<br>
     * Because this button is one the most frequently pressed button, one short click
     * should bring user back to main menu from any state of the application.
     */
	public final static int BUTTON_MAIN = 1;
	
	/**
	 * Button event - Back button<br>
     * For HID with multiple buttons, the back button is the button allows user
     * gets back to last state.<br>
     * For example, in Settings application, one short click on back button
     * should bring user back to Settings page from About page.
	 */
	public final static int BUTTON_BACK = 2;

    /**
     * Button event - Home button
     * For HID with multiple buttons, the home button is the button allows user
     * to return to home page (first page of the application).
     */
	public final static int BUTTON_HOME = 3;

    /**
     * Button event - Virtual Reality mode button
     * For HID with multiple buttons, the VR button allows user to switch the
     * application into VR mode.
     */
    public final static int BUTTON_VR = 4;

    /**
     * Button event - Up D-Pad button
     * The button is on the D-Pad.
     */
	public final static int BUTTON_UP = 5;

    /**
     * Button event - Down D-Pad button
     * The button is on the D-Pad.
     */
	public final static int BUTTON_DOWN = 6;
	
	/**
	 * Button event - Left D-Pad button
	 * The button is on the D-Pad.
	 */
	public final static int BUTTON_LEFT = 7;
	
	/**
	 * Button event - Right D-Pad button
	 * The button is on the D-Pad.
	 */
	public final static int BUTTON_RIGHT = 8;

	/**
	 * Gesture state - Started.
	 * The events, like Translate/Rotate/DoubleClick event, have a state
	 * indicate that this is un-defined occurrence before getting phase
	 * started or ended. This information indicates one is starting a
	 * sequence of events. The gesture may or may not continue depending
	 * on implementation.
	 */
	public final static int GESTURE_STATE_BEGAN = 0;

    /**
     * Gesture state - Ended.
     * The events, like Translate/Rotate/DoubleClick event, have a state
     * indicate that this is un-defined occurrence after a sequence of
     * events.
     */
    public final static int GESTURE_STATE_ENDED = 1;

    /**
     * Rotation direction - clockwise.
     * The events, like onRotate event, have a state indicate that this is
     * un-defined occurrence after the direction of rotated movement changed
     * or rotate ends.
     */
    public final static int ROTATE_CLOCKWISE = 1;

    /**
     * Rotation direction - anti-clockwise.
     * The events, like onRotate event, have a state indicate that this is
     * un-defined occurrence after the direction of rotated movement changed
     * or rotate ends.
     */
    public final static int ROTATE_ANTI_CLOCKWISE = 2;

    /**
     * Translation axis - X.
     * The events, like onTranslate event, have an axis indicate that this
     * is un-defined occurrence after the translate of movement ends.
     */
    public final static int TRANSLATE_X = 1;

    /**
     * Translation axis - Y.
     * The events, like onTranslate event, have an axis indicate that this
     * is un-defined occurrence after the translate of movement ends.
     */
    public final static int TRANSLATE_Y = 2;

	/**
	 * Discovery stopped reason - Cancelled
	 * The discovery process cannot continue because at least one of the
	 * device feature is not turned on. The discovery has stopped.
	 */
	public final static int DISCOVERY_CANCELLED = 1;

    /**
     * Discovery stopped reason - Failed
     * Something goes wrong in the discovery process, e.g. the Bluetooth adapter
     * must be turned off.
     * The discovery has stopped.
     */
    public final static int DISCOVERY_FAILED = 2;
}
