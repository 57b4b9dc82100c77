/*
 * The four boolean callbacks answer false, meaning not consumed, and the four void callbacks do
 * nothing.
 */
package uie.multiaccess.input;

/**
 * An adapter of {@link UMAHIDInputEventListener}: every event is left unconsumed and ignored.
 * Extend it and override only the events of interest.
 */
public class UMASimpleHIDInputCallback implements UMAHIDInputEventListener
{
	@Override
	public boolean onTranslate(int distanceX, int distanceY) {
		return false;
	}

	@Override
	public boolean onRotate(int distance, int direction) {
		return false;
	}

	@Override
	public boolean onPressDownButton(int buttonID) {
		return false;
	}

	@Override
	public boolean onPressUpButton(int buttonID) {
		return false;
	}

	@Override
	public void onDoubleClickButton(int buttonID) {
	}

	/**
	 * There are two onLongPressButton overloads, one with gestureState and one without; a subclass
	 * must override the one its caller uses.
	 */
	@Override
	public void onLongPressButton(int buttonID, int gestureState) {
	}

	@Override
	public void onLongPressButton(int buttonID) {
	}

	@Override
	public void onAccelerometerUpdate(UMASensorEvent sensor) {
	}
}
