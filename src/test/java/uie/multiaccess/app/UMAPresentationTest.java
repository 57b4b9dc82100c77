/*
 * Exercises the presentation's on-screen touch keyboard against one single-line field whose IME
 * action is search. showPresentationWithField builds a handset activity with the projector service
 * unbindable and shows a presentation that sets the field as its content. It registers the field
 * for the keyboard with a listener that logs actionId:text into actions, then focuses the field
 * and runs the main looper so the keyboard appears. tap presses a key with a touch down and up at
 * its centre. Other tests draw the keyboard under the app's canvas rules and check that back first
 * hides it and then ends a presentation started for a result.
 */
package uie.multiaccess.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.Keyboard;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import uie.multiaccess.R;
import uie.multiaccess.example.HandsetActivity;
import uie.multiaccess.widget.internal.touchkeyboard.UMAKeyboardView;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UMAPresentationTest {
    private UMAApplicationActivity activity;
    private UMAPresentation presentation;
    private EditText field;
    /**
     * Filled by the field's editor-action listener; each entry is the action id and the field's
     * text at that moment.
     */
    private final List<String> actions = new ArrayList<>();

    @Before
    public void showPresentationWithField() {
        // No head unit here: the projection service is left unbound.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), UMAProjectorService.class));
        activity = Robolectric.buildActivity(HandsetActivity.class).setup().get();
        presentation = new UMAPresentation(activity, activity.getWindowManager().getDefaultDisplay()) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // The field is created in onCreate, so it exists only once show() has run
                // onCreate, which setup does before focusing it.
                field = new EditText(getContext());
                field.setSingleLine(true);
                field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                setContentView(field);
                // Registering makes the presentation's keyboard type into this field and send its
                // action key to the lambda, which returns true to consume it.
                registerEditFieldForKeyboard(field, (view, actionId, event) -> {
                    actions.add(actionId + ":" + view.getText());
                    return true;
                });
            }
        };
        presentation.setOwnerActivity(activity);
        presentation.show();
        // Focus plus an idle main looper lets the keyboard come up; the first test checks that it
        // is shown.
        field.requestFocus();
        ShadowLooper.idleMainLooper();
    }

    private UMAKeyboardView keyboardView() {
        return (UMAKeyboardView) presentation.findViewById(R.id.keyboardview);
    }

    /**
     * Taps the key whose primary code equals code, using the keyboard currently shown, and throws
     * if no key has it.
     */
    private void tap(int code) {
        UMAKeyboardView view = keyboardView();
        for (Keyboard.Key key : view.getKeyboard().getKeys()) {
            if (key.codes[0] == code) {
                // Key positions do not include the view's padding, so it is added to land on the
                // key; a key at x 10, width 40, with left padding 5 is hit at 35.
                float x = key.x + key.width / 2f + view.getPaddingLeft();
                float y = key.y + key.height / 2f + view.getPaddingTop();
                long now = SystemClock.uptimeMillis();
                view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                // The up event is stamped 50 ms after the down at the same point.
                view.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                // Key handling may post work to the main looper, so it is drained before the next
                // tap.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no key " + code);
    }

    @Test
    public void keyTapsFillTheFieldAndEnterFiresItsImeAction() {
        assertTrue(presentation.getKeyboardType() == UMAPresentation.KeyboardType.TOUCH_KEYBOARD);
        assertTrue(keyboardView().isShown());
        // h, i, delete and o leave "ho"; code 10 is the enter key, which fires the field's search
        // action with the text at that moment.
        tap('h');
        tap('i');
        tap(Keyboard.KEYCODE_DELETE);
        tap('o');
        tap(10);
        assertEquals("[" + EditorInfo.IME_ACTION_SEARCH + ":ho]", actions.toString());
        // Enter fires the action without changing the text.
        assertEquals("ho", field.getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void touchKeyboardDrawsUnderTheClipRulesOfTheAppsTargetSdk() {
        // The clip rules of the app's target SDK, as the platform sets them when it starts an app
        int compatibility = ReflectionHelpers.getStaticField(Canvas.class, "sCompatibilityVersion");
        // Sets canvas compatibility to the app's targetSdkVersion, so drawing follows that level's
        // clip rules.
        ReflectionHelpers.callStaticMethod(Canvas.class, "setCompatibilityVersion",
                ReflectionHelpers.ClassParameter.from(int.class, activity.getApplicationInfo().targetSdkVersion));
        try {
            UMAKeyboardView view = keyboardView();
            // The test passes if drawing into a bitmap of the view's own size throws nothing under
            // those rules.
            view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        } finally {
            ReflectionHelpers.callStaticMethod(Canvas.class, "setCompatibilityVersion",
                    ReflectionHelpers.ClassParameter.from(int.class, compatibility));
        }
    }

    @Test
    public void backHidesAShowingKeyboardBeforeItFinishes() {
        final List<Integer> results = new ArrayList<>();
        // A parent presentation that only records the request codes of the results it gets.
        UMAPresentation parent = new UMAPresentation(activity, activity.getWindowManager().getDefaultDisplay()) {
            @Override
            protected void onPresentationResult(int requestCode, int resultCode, Intent data) {
                results.add(requestCode);
            }
        };
        parent.setOwnerActivity(activity);
        // Starts the field's presentation from the parent with request code 7, which the parent
        // should get back when it finishes.
        parent.startPresentationForResult(presentation, 7);
        // Taken before back is pressed, so the same view is checked afterwards.
        UMAKeyboardView keyboard = keyboardView();

        // The first back only hides the showing keyboard; no result reaches the parent yet.
        presentation.onBackPressed();
        assertFalse(keyboard.isShown());
        assertEquals("[]", results.toString());
        // The second back, with the keyboard hidden, finishes the presentation and hands request
        // code 7 to the parent.
        presentation.onBackPressed();
        assertEquals("[7]", results.toString());
    }
}
