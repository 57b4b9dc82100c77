/*
 * Exercises HandsetActivity with a projection service that opens no link. It covers the keyboard
 * type chosen in settings and read by the presentation, and the rotary dial keyboard driven by
 * button presses, turns and moves. It also checks which services the activity hands out, when the
 * HID manager is refused, and the focus moves caused by a Bluetooth LE knob report. Each test
 * builds its activity with Robolectric, and the activity's bind is answered with the binder of the
 * service made in startActivity.
 */
package uie.multiaccess.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.UUID;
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
import uie.multiaccess.channel.slip.UsbSlipChannel;
import uie.multiaccess.input.UMAHIDManagerParameter;
import uie.multiaccess.service.UMAWindowManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HandsetActivityTest {
    private HandsetActivity activity;

    @Before
    public void startActivity() {
        // No head unit here: the bound projection service starts no link (USB set up as its onCreate does).
        UsbSlipChannel.init(RuntimeEnvironment.getApplication());
        // Overriding start to return RC_SUCCESS lets the activity bind and start the service
        // without any transport being opened.
        UMAProjectorService service = new UMAProjectorService() {
            @Override
            public int start() {
                return RC_SUCCESS;
            }
        };
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), UMAProjectorService.class), service.onBind(null));
        activity = Robolectric.buildActivity(HandsetActivity.class).setup().get();
    }

    @Test
    public void settingsStoreTheKeyboardTypeThePresentationUses() {
        // The presentation is requested for the default display, owned by the activity, and starts
        // with the touch keyboard while no type is stored.
        UMAPresentation presentation = activity.onPresentationRequested(activity.getWindowManager().getDefaultDisplay());
        presentation.setOwnerActivity(activity);
        presentation.show();
        assertEquals(UMAPresentation.KeyboardType.TOUCH_KEYBOARD, presentation.getKeyboardType());

        // Opens the settings fragment from the menu; idling lets the fragment transaction run
        // before the fragment is looked up in the content view.
        shadowOf(activity).clickMenuItem(R.id.uma_action_settings);
        ShadowLooper.idleMainLooper();
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        ((ListPreference) settings.findPreference("uma_pref_keyboard_type")).setValue("1");

        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(activity).getString("uma_pref_keyboard_type", null));
        assertEquals(UMAPresentation.KeyboardType.ROTARY_KEYBOARD, presentation.getKeyboardType());
    }

    @Test
    public void rotaryTypeOpensTheDialKeyboardThatEntersTextFromTheKnob() {
        // commit writes the rotary type synchronously, before the presentation that reads it is
        // created.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("uma_pref_keyboard_type", "1").commit();
        UMAPresentation presentation = activity.onPresentationRequested(activity.getWindowManager().getDefaultDisplay());
        presentation.setOwnerActivity(activity);
        presentation.show();
        ((UMAWindowManager) activity.getUMAService("window-manager")).attach(presentation);
        // The first child of the presentation's content view is the text field under test.
        EditText field = (EditText) ((ViewGroup) presentation.findViewById(android.R.id.content)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // A tap at (5, 5) is sent straight to the field: DOWN, then UP 50 ms later.
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooper.idleMainLooper();
        assertNotNull(presentation.findViewById(R.id.skb_layout)); // the dial keyboard

        presentation.onPressUpButton(1);           // "a"
        presentation.onRotate(1, 1);
        presentation.onPressUpButton(1);           // "b"
        presentation.onTranslate(0, 1);            // to "Done"
        presentation.onPressUpButton(1);
        // Idles a full second of looper time so that messages delayed after Done also run before
        // the text is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("ab", field.getText().toString());
    }

    @Test
    public void servicesAreHandedOutAndTheHidManagerOnlyWithAKey() {
        assertNotNull(activity.getUMAService("focus-manager"));
        assertNotNull(activity.getUMAService("window-manager"));
        // With a key that is not accepted, asking for hid-manager must throw
        // UnsupportedOperationException, while focus-manager and window-manager were handed out
        // before any key was set.
        activity.setAPIKey("not-the-key");
        try {
            activity.getUMAService("hid-manager");
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void knobTurnsFromTheHidDeviceMoveTheFocus() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HandsetActivity.class);
        // The HID device's MAC address and a 30000 auto-connection timeout reach the activity as
        // an intent extra.
        UMAHIDManagerParameter knob = new UMAHIDManagerParameter();
        knob.setHIDDeviceMACAddress("00:11:22:33:44:55");
        knob.setAutoConnectionTimeout(30000);
        intent.putExtra(UMAApplicationActivity.HID_DEVICE_PARAMETER, knob);
        HandsetActivity handset = Robolectric.buildActivity(HandsetActivity.class, intent).setup().get();
        LinearLayout screen = new LinearLayout(handset);
        Button first = new Button(handset);
        Button second = new Button(handset);
        screen.addView(first);
        screen.addView(second);
        handset.setContentView(screen);
        // Focus is limited to this layout and starts on the first button.
        handset.getFocusManager().setFocusRoot(screen);
        handset.getFocusManager().requestFocusForView(first);

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // Simulates a GATT connection to the device with that address; the activity's connection
        // is then the device's first GATT.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic report = new BluetoothGattCharacteristic(
                UUID.fromString("c1d02a4d-a142-4b56-b02d-2bc23da2df50"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        report.setValue(new byte[] {0, 0, 0, 0, 0, 1});   // one step clockwise
        // The notification is delivered by calling the GATT callback directly with the report
        // characteristic, and the main looper is then idled so that any work the callback posts
        // runs.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, report);
        ShadowLooper.idleMainLooper();

        // One clockwise step moves focus from the first button to the second.
        assertSame(second, handset.getFocusManager().getCurrentFocus());
    }

    @Test(timeout = 20000)
    public void focusStepWithEveryFocusableHiddenMovesNothing() {
        HandsetActivity handset = Robolectric.buildActivity(HandsetActivity.class).setup().get();
        LinearLayout screen = new LinearLayout(handset);
        Button hidden = new Button(handset);
        screen.addView(hidden);
        handset.setContentView(screen);
        handset.getFocusManager().setFocusRoot(screen);
        // Hiding the only button after the root is set leaves no view that can take focus.
        hidden.setVisibility(View.GONE);

        // moveFocus still returns true, yet no view takes focus, so the current focus stays null.
        assertTrue(handset.getFocusManager().moveFocus(1, View.FOCUS_FORWARD));
        assertNull(handset.getFocusManager().getCurrentFocus());
    }
}
