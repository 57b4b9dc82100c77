package uie.multiaccess.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.UUID;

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
import uie.multiaccess.input.UMAHIDManagerParameter;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HandsetActivityTest {
    private HandsetActivity activity;

    @Before
    public void startActivity() {
        // No head unit here: the projection service is left unbound.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), UMAProjectorService.class));
        activity = Robolectric.buildActivity(HandsetActivity.class).setup().get();
    }

    @Test
    public void settingsStoreTheKeyboardTypeThePresentationUses() {
        UMAPresentation presentation = activity.onPresentationRequested(activity.getWindowManager().getDefaultDisplay());
        presentation.setOwnerActivity(activity);
        presentation.show();
        assertEquals(UMAPresentation.KeyboardType.TOUCH_KEYBOARD, presentation.getKeyboardType());

        shadowOf(activity).clickMenuItem(R.id.uma_action_settings);
        ShadowLooper.idleMainLooper();
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        ((ListPreference) settings.findPreference("uma_pref_keyboard_type")).setValue("1");

        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(activity).getString("uma_pref_keyboard_type", null));
        assertEquals(UMAPresentation.KeyboardType.ROTARY_KEYBOARD, presentation.getKeyboardType());
    }

    @Test
    public void servicesAreHandedOutAndTheHidManagerOnlyWithAKey() {
        assertNotNull(activity.getUMAService("focus-manager"));
        assertNotNull(activity.getUMAService("window-manager"));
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
        handset.getFocusManager().setFocusRoot(screen);
        handset.getFocusManager().requestFocusForView(first);

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic report = new BluetoothGattCharacteristic(
                UUID.fromString("c1d02a4d-a142-4b56-b02d-2bc23da2df50"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        report.setValue(new byte[] {0, 0, 0, 0, 0, 1});   // one step clockwise
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, report);
        ShadowLooper.idleMainLooper();

        assertSame(second, handset.getFocusManager().getCurrentFocus());
    }
}
