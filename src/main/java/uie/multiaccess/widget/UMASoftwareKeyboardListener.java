/*
 * Callback for soft keyboard state changes, passing one of four STATE_ codes plus an optional data
 * object.
 */
package uie.multiaccess.widget;

import java.util.EventListener;

public interface UMASoftwareKeyboardListener extends EventListener {

	static final int STATE_SHOWING = 1;
	static final int STATE_DISMISSING = 2;
	static final int STATE_DISMISS = 3;
	static final int STATE_GO_BACK = 4;

	void onStateChanged(int state, Object data);
	
}
