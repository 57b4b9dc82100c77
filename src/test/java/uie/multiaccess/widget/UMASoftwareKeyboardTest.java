/*
 * Drives UMASoftwareKeyboard with knob events twice: once hosted on a UMAPresentation and once on
 * the activity. Each run checks the key shown in the centre and what the keyboard reports to its
 * listener. startActivity builds HandsetActivity with the projection service unbindable. enterText
 * then shows the keyboard, runs the main looper, and feeds presses, rotations and a translation
 * through the owner's UMAHIDInputEventListener methods, just as the HID manager would pass them
 * on.
 */
package uie.multiaccess.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import uie.multiaccess.R;
import uie.multiaccess.app.UMAApplicationActivity;
import uie.multiaccess.app.UMAPresentation;
import uie.multiaccess.app.UMAProjectorService;
import uie.multiaccess.example.HandsetActivity;
import uie.multiaccess.input.UMAHIDInputEventListener;
import uie.multiaccess.service.UMAWindowManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UMASoftwareKeyboardTest {
    private UMAApplicationActivity activity;
    /**
     * Each listener call is stored as "state:data", in arrival order. JUnit makes a new test
     * instance for every test method, so the list never carries entries from one test into the
     * next.
     */
    private final List<String> reports = new ArrayList<>();

    @Before
    public void startActivity() {
        // No head unit here: the projection service is left unbound.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), UMAProjectorService.class));
        // setup() takes the activity through create, start, postCreate and resume, and makes it
        // visible.
        activity = Robolectric.buildActivity(HandsetActivity.class).setup().get();
    }

    /** Knob events, as the HID manager hands them on, through the keyboard's owner. */
    private void enterText(UMASoftwareKeyboard keyboard, UMAHIDInputEventListener owner) {
        keyboard.setListener((state, data) -> reports.add(state + ":" + data));
        keyboard.show();
        // Runs the tasks pending on the main looper after show(), before the centre key view is
        // looked up.
        ShadowLooper.idleMainLooper();
        TextView centerKey = (TextView) keyboard.findViewById(R.id.skb_text_view_center_key);

        owner.onPressUpButton(1);                  // "a", under the cursor at the start
        owner.onRotate(1, 1);
        // One step of rotation from "a" puts "b" under the cursor.
        assertEquals("b", centerKey.getText().toString());
        owner.onPressUpButton(1);
        owner.onRotate(1, 2);
        // Two rotations of 2 are needed to reach backspace, because the cursor has to pass "a" and
        // the blank slots.
        owner.onRotate(1, 2);                      // past "a" and the blank slots to backspace
        owner.onPressUpButton(1);                  // deletes "b"
        owner.onTranslate(0, 1);                   // focus to the candidate list: "Done"
        owner.onPressUpButton(1);
        // Advances the main looper's clock by one second, so tasks posted with a delay of up to a
        // second run before the reports are read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The listener is expected to hear exactly two reports: state 1 with null data, and state
        // 3 with "a". "a" is the "a" and "b" entered, less the deleted "b". The individual key
        // presses report nothing.
        assertEquals("[1:null, 3:a]", reports.toString());
    }

    @Test
    public void entersTextOnAPresentation() {
        // The presentation is shown on the activity's default display and attached to
        // UMAWindowManager before enterText builds the keyboard on it.
        UMAPresentation presentation = new UMAPresentation(activity, activity.getWindowManager().getDefaultDisplay());
        presentation.setOwnerActivity(activity);
        presentation.show();
        ((UMAWindowManager) activity.getUMAService("window-manager")).attach(presentation);
        enterText(new UMASoftwareKeyboard(presentation, activity), presentation);
    }

    @Test
    public void entersTextOnTheActivity() {
        // The activity serves both as the keyboard's host and as the owner that receives the knob
        // events. The input sequence and the expected reports are the same as for the
        // presentation.
        enterText(new UMASoftwareKeyboard(activity, activity), activity);
    }
}
