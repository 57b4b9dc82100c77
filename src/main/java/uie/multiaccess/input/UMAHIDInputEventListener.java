package uie.multiaccess.input;

/**
 * HID Input event listener.
 * The event listener defines events which have been supported by UMAHIDManager.
 */
public interface UMAHIDInputEventListener extends UMAHIDConstants
{
	/**
	 * Called when a Translate event has detected and needs translate command that has occurred.
	 * <p>
	 * @param distanceX The distance that occurred in x direction.
	 * This value depends on the amount of tilting of the HIDs, the speed of the HIDs
	 * tilting and axis of HIDs tilting.
	 * @param distanceY The distance that occurred in y direction.
	 * This value depends on the amount of tilting of the HIDs, the speed of the HIDs
	 * tilting and axis of HIDs tilting.
	 * @return true if the event is consumed, false otherwise.
	 */
	public boolean onTranslate(int distanceX, int distanceY);
	
	/**
	 * Called when a Rotate event has detected and needs rotate command that has occurred.
	 * <p>
	 * @param distance The distance of the rotation.
	 * This value depends on the amount of rotation of the HIDs, the speed of the HIDs
	 * rotation and axis of HIDs rotation.
	 * @param direction The direction that HIDs rotated. see {@link UMAHIDConstants#ROTATE_CLOCKWISE ROTATE_CLOCKWISE}
	 * and {@link UMAHIDConstants#ROTATE_ANTI_CLOCKWISE ROTATE_ANTI_CLOCKWISE}
	 * @return true if the event is consumed, false otherwise.
	 */
	public boolean onRotate(int distance, int direction);
	
	/**
	 * Called when user has pressed a button on HIDs.
	 * The parameter indicates the ID of button which pressed.
	 * <p>
	 * @param buttonID The ID of button which pressed. see
	 * {@link UMAHIDConstants#BUTTON_MAIN BUTTON_MAIN}/{@link UMAHIDConstants#BUTTON_BACK BUTTON_BACK}/
	 * {@link UMAHIDConstants#BUTTON_UP BUTTON_UP}/{@link UMAHIDConstants#BUTTON_DOWN BUTTON_DOWN}/
	 * {@link UMAHIDConstants#BUTTON_LEFT BUTTON_LEFT}/{@link UMAHIDConstants#BUTTON_RIGHT BUTTON_RIGHT}
	 * @return true if the event is consumed, false otherwise.
	 */
	public boolean onPressDownButton(int buttonID);
	
	/**
	 * Called when user has released a button on HIDs.
	 * The parameter indicates the ID of button which released.
     * <p>
	 * @param buttonID The ID of button which pressed. see
	 * {@link UMAHIDConstants#BUTTON_MAIN BUTTON_MAIN}/{@link UMAHIDConstants#BUTTON_BACK BUTTON_BACK}/
	 * {@link UMAHIDConstants#BUTTON_UP BUTTON_UP}/{@link UMAHIDConstants#BUTTON_DOWN BUTTON_DOWN}/
	 * {@link UMAHIDConstants#BUTTON_LEFT BUTTON_LEFT}/{@link UMAHIDConstants#BUTTON_RIGHT BUTTON_RIGHT}
	 * @return true if the event is consumed, false otherwise.
	 */
	public boolean onPressUpButton(int buttonID);
	
	/**
	 * Called when a button double-clicked.
	 * The parameter indicates the ID of button which double-clicked.
     * <p>
	 * @param buttonID The ID of button which pressed. see
	 * {@link UMAHIDConstants#BUTTON_MAIN BUTTON_MAIN}/{@link UMAHIDConstants#BUTTON_BACK BUTTON_BACK}/
	 * {@link UMAHIDConstants#BUTTON_UP BUTTON_UP}/{@link UMAHIDConstants#BUTTON_DOWN BUTTON_DOWN}/
	 * {@link UMAHIDConstants#BUTTON_LEFT BUTTON_LEFT}/{@link UMAHIDConstants#BUTTON_RIGHT BUTTON_RIGHT}
	 */
	public void onDoubleClickButton(int buttonID);
	
	/**
	 * Called when a button long-pressed.
	 * The parameter indicates the ID of button which pressed.
     * <p>
	 * @param buttonID The ID of button which long-pressed. see
	 * {@link UMAHIDConstants#BUTTON_MAIN BUTTON_MAIN}/{@link UMAHIDConstants#BUTTON_BACK BUTTON_BACK}/
	 * {@link UMAHIDConstants#BUTTON_UP BUTTON_UP}/{@link UMAHIDConstants#BUTTON_DOWN BUTTON_DOWN}/
	 * {@link UMAHIDConstants#BUTTON_LEFT BUTTON_LEFT}/{@link UMAHIDConstants#BUTTON_RIGHT BUTTON_RIGHT}
	 * @param gestureState The state of long-press gesture. see
	 * {@link UMAHIDConstants#GESTURE_STATE_BEGAN GESTURE_STATE_BEGAN}/{@link UMAHIDConstants#GESTURE_STATE_ENDED GESTURE_STATE_ENDED}
	 */
	public void onLongPressButton(int buttonID, int gestureState);
	
	/**
	 * Called when a button long-pressed.
	 * The parameter indicates the ID of button which pressed.
	 * This method is similar to {@link #onLongPressButton(int, int) onLongPressButton} except
	 * without gesture state.
     * <p>
	 * @param buttonID The ID of button which long-pressed. see
	 * {@link UMAHIDConstants#BUTTON_MAIN BUTTON_MAIN}/{@link UMAHIDConstants#BUTTON_BACK BUTTON_BACK}/
	 * {@link UMAHIDConstants#BUTTON_UP BUTTON_UP}/{@link UMAHIDConstants#BUTTON_DOWN BUTTON_DOWN}/
	 * {@link UMAHIDConstants#BUTTON_LEFT BUTTON_LEFT}/{@link UMAHIDConstants#BUTTON_RIGHT BUTTON_RIGHT}
	 */
	public void onLongPressButton(int buttonID);
	
	/**
	 * Called when accelerometer values changed.
	 * The parameter has aggregated information of accelerometer.
     * <p>
	 * @param sensor Aggregated accelerometer information.
     */
	public void onAccelerometerUpdate(UMASensorEvent sensor);
}
