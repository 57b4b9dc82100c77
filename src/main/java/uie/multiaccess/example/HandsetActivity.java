/*
 * Supplies the screen shown on the head unit display: an anonymous UMAPresentation that holds one
 * EditText. The keyboard path is chosen from getKeyboardType each time the presentation is
 * created.
 */
package uie.multiaccess.example;

import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import uie.multiaccess.app.UMAApplicationActivity;
import uie.multiaccess.app.UMAKeyboardInputManager;
import uie.multiaccess.app.UMAPresentation;

/**
 * Example app on the framework. UMAApplicationActivity binds the projection service, routes the
 * rotary controller's events, moves the focus and offers the settings menu; this activity adds
 * only the screen shown on the head unit: one text field that opens the keyboard chosen in
 * settings. The touch keyboard is the presentation's own; the dial keyboard and the head unit's
 * keyboard open through the keyboard input manager on a touch of the field. The "hid-manager"
 * service needs an API key given with setAPIKey; none is given here.
 */
public class HandsetActivity extends UMAApplicationActivity {

    /**
     * Called by the base activity with the head unit's display; each call builds a new
     * presentation.
     */
    @Override
    protected UMAPresentation onPresentationRequested(Display display) {
        return new UMAPresentation(this, display) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                final EditText field = new EditText(getContext());
                setContentView(field);
                // The touch keyboard only needs the field registered and no touch listener is
                // added; the other keyboard types fall through to the listener.
                if (getKeyboardType() == KeyboardType.TOUCH_KEYBOARD) {
                    registerEditFieldForKeyboard(field);
                    return;
                }
                field.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        // Opens the keyboard on each ACTION_DOWN only, not on moves or lifts.
                        // Returning false leaves the event to the EditText, so it still gets
                        // focus.
                        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                            openKeyboard(field);
                        }
                        return false;
                    }
                });
            }

            private void openKeyboard(EditText field) {
                // The manager is initialized and given a new listener on every open.
                UMAKeyboardInputManager manager = getKeyboardInputManager();
                manager.initialize(field, getKeyboardType());
                manager.setUMAKeyboardInputManagerListener(new UMAKeyboardInputManager.UMAKeyboardInputManagerListener() {
                    @Override
                    public void inputFinished(final TextView control, final String text) {
                        // the head unit answers on another thread
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The entered text replaces the field's whole content.
                                control.setText(text);
                            }
                        });
                    }

                    // Errors are ignored: the field keeps its text and nothing is shown.
                    @Override
                    public void inputError(TextView control, int reasonCode, String description) {
                    }
                });
                manager.showKeyboard();
            }
        };
    }
}
