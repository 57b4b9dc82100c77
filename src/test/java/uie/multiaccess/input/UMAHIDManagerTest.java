package uie.multiaccess.input;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.os.ParcelUuid;
import android.view.MotionEvent;

import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import uie.multiaccess.app.UMAProjectorService;
import uie.multiaccess.example.HandsetActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UMAHIDManagerTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private final List<MotionEvent> touches = new CopyOnWriteArrayList<>();
    private UMAHIDManager manager;
    private BluetoothDevice device;

    @Before
    public void createManager() {
        // No head unit here: the projection service is left unbound.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), UMAProjectorService.class));
        HandsetActivity activity = Robolectric.buildActivity(HandsetActivity.class).setup().get();
        manager = new UMAHIDManager(activity, new UMAHIDManagerCallback() {
            @Override
            public void onTouchEvent(MotionEvent event) {
                touches.add(event);
            }
        });
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
    }

    private static BluetoothGattCharacteristic characteristic(int service, int uuid, String value) {
        BluetoothGattService gattService = new BluetoothGattService(
                UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", service)), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(
                UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid)),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        gattService.addCharacteristic(c);
        c.setValue(value);
        return c;
    }

    @Test
    public void deviceInformationFillsItsOwnProperties() {
        manager.connectDevice(ADDRESS, 30000);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).readIncomingCharacteristic(characteristic(0x180a, 0x2a29, "Maker"));
        shadowOf(gatt).readIncomingCharacteristic(characteristic(0x1800, 0x2a00, "Dial"));

        UMAInputDevice input = manager.getConnectedInputDevice();
        assertEquals("Maker", input.getStringProperty(UMAInputDevice.PROP_MANUFACTURER_NAME));
        assertEquals("Dial", input.getStringProperty(UMAInputDevice.PROP_DEVICE_NAME));
    }

    @Test
    public void touchDigitizerReportsEveryRecordOfARead() throws Exception {
        String uuid = "671fb1de-ebeb-4a15-bd9d-80a42108c727";
        shadowOf(device).setUuids(new ParcelUuid[] {ParcelUuid.fromString(uuid)});
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        Thread reader = new Thread(manager::connectTouchDigitizer);
        reader.start();
        OutputStream digitizer = null;
        for (long end = System.currentTimeMillis() + 5000; digitizer == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            digitizer = shadowOf(device.createRfcommSocketToServiceRecord(UUID.fromString(uuid))).getInputStreamFeeder();
        }
        // two 6-byte records in one read: touch flag, id, x and y little-endian
        digitizer.write(new byte[] {(byte) 0x80, 0, 0x34, 0x12, 0x20, 0, 0x00, 1, 0x10, 0, 0x30, 0});
        digitizer.flush();
        for (long end = System.currentTimeMillis() + 5000; touches.size() < 2 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        reader.interrupt();
        reader.join(5000);

        assertEquals(2, touches.size());
        assertEquals(MotionEvent.ACTION_DOWN, touches.get(0).getAction());
        assertEquals(0x1234, touches.get(0).getX(), 0);
        assertEquals(MotionEvent.ACTION_UP, touches.get(1).getAction());
        assertEquals(0x30, touches.get(1).getY(), 0);
    }
}
