package uie.multiaccess.example;

import android.os.Bundle;
import android.view.Display;
import android.widget.EditText;

import uie.multiaccess.app.UMAApplicationActivity;
import uie.multiaccess.app.UMAPresentation;

/**
 * Example app on the framework. UMAApplicationActivity binds the projection service, routes the
 * rotary controller's events, moves the focus and offers the settings menu; this activity adds
 * only the screen shown on the head unit: one text field that opens the keyboard chosen in
 * settings. The "hid-manager" service needs an API key given with setAPIKey; none is given here.
 */
public class HandsetActivity extends UMAApplicationActivity {

    @Override
    protected UMAPresentation onPresentationRequested(Display display) {
        return new UMAPresentation(this, display) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                EditText field = new EditText(getContext());
                setContentView(field);
                registerEditFieldForKeyboard(field);
            }
        };
    }
}
