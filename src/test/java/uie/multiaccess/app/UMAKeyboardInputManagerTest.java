/*
 * Checks which keyboard type and flags the input manager asks the head unit for, given text fields
 * of different input variations. A handset activity is built with the projector service made
 * unbindable, and a service subclass records each requestHUKeyboard call as "type [flags]". The
 * manager is tied to a presentation on the default display. For each variation a new field is
 * initialised for the head unit's native keyboard and shown, so one request is recorded per field,
 * in loop order.
 */
package uie.multiaccess.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.text.InputType;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import uie.multiaccess.app.util.HUKeyboardUtil;
import uie.multiaccess.example.HandsetActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UMAKeyboardInputManagerTest {

    @Test
    public void headUnitKeyboardFlagsFollowTheFieldsVariation() {
        // Binding to the projector service fails, so activity setup runs without it.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), UMAProjectorService.class));
        UMAApplicationActivity activity = Robolectric.buildActivity(HandsetActivity.class).setup().get();
        final List<String> requests = new ArrayList<>();
        // the head unit's side of requestHUKeyboard is the service's; only what is asked is kept
        UMAProjectorService service = new UMAProjectorService() {
            @Override
            public void requestHUKeyboard(HUKeyboardUtil.EditResponseListener listener, String title, String initValue,
                    HUKeyboardUtil.KeyboardType inputType, HUKeyboardUtil.KeyboardFlag[] flags) {
                // Arrays.toString prints null for a null flag array, which is how the last two
                // expected entries read.
                requests.add(inputType + " " + Arrays.toString(flags));
            }
        };
        UMAPresentation presentation = new UMAPresentation(activity, activity.getWindowManager().getDefaultDisplay());
        presentation.setOwnerActivity(activity);
        UMAKeyboardInputManager manager = UMAKeyboardInputManager.getInstance(activity, service);
        manager.setPresentation(presentation);
        // Each variation is combined with TYPE_CLASS_TEXT; email and password each get their own
        // flag, while person name and web edit text get none.
        for (int variation : new int[] {InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, InputType.TYPE_TEXT_VARIATION_PASSWORD,
                InputType.TYPE_TEXT_VARIATION_PERSON_NAME, InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT}) {
            EditText field = new EditText(activity);
            field.setInputType(InputType.TYPE_CLASS_TEXT | variation);
            // initialize is called again for each new field, so showKeyboard always works on the
            // current one.
            manager.initialize(field, UMAPresentation.KeyboardType.HU_NATIVE_KEYBOARD);
            manager.showKeyboard();
        }
        assertEquals("[TEXT [EMAIL], TEXT [PASSWORD], TEXT null, TEXT null]", requests.toString());
    }
}
