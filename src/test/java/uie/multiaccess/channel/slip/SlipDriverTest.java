/*
 * Drives the two SLIP link drivers under Robolectric and checks the exact order of states each
 * reports to its listener. The Bluetooth SPP driver is started, gets a simulated incoming
 * connection, loses it when the sender's pipe breaks, and listens again. The USB channel asks for
 * accessory permission through its dialog listener and connects once permission is granted. It
 * drops when the accessory's data ends and is then detached. Both read their addresses, service
 * names and UUIDs from application meta-data, which setUp installs before either driver is built.
 */
package uie.multiaccess.channel.slip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import uie.multiaccess.app.MetaDataReader;
import uie.multiaccess.channel.slip.SlipDriver.State;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SlipDriverTest {

    /** An IP packet's first bytes, framed by SLIP END bytes. */
    private static final byte[] SLIP_FRAME = {(byte) 0xc0, 0x45, 0x00, (byte) 0xdb, (byte) 0xdc, (byte) 0xc0};

    /**
     * Every state reported by the driver under test, in order; JUnit builds a new test instance
     * for each test, so each test starts with an empty list.
     */
    private final List<State> states = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("uie.multiaccess.spp.IP_ADDRESS", "10.0.2.1");
        metaData.putString("uie.multiaccess.spp.NETMASK", "255.255.255.0");
        metaData.putString("uie.multiaccess.spp.SERVICE_NAME_0", "UIE SPP");
        metaData.putString("uie.multiaccess.spp.UUID_0", "00001101-0000-1000-8000-00805f9b34fb");
        metaData.putString("uie.multiaccess.usb.IP_ADDRESS", "10.0.1.1");
        metaData.putString("uie.multiaccess.usb.NETMASK", "255.255.255.0");
        // The meta-data goes into the package info itself, so the reader finds it where it would
        // find manifest meta-data.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        // MetaDataReader keeps a static instance; clearing it first makes init read the meta-data
        // set just above instead of keeping an instance from an earlier test.
        ReflectionHelpers.setStaticField(MetaDataReader.class, "instance", null);
        MetaDataReader.init(app);
    }

    /**
     * Idles the main looper in 10 ms steps, up to 500 times (about five seconds), until at least
     * as many states as expected have arrived. It then requires the list to match exactly, so a
     * missing, extra or reordered state fails the test.
     */
    private void awaitStates(State... expected) throws InterruptedException {
        for (int i = 0; i < 500 && states.size() < expected.length; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList(expected), states);
    }

    @Test(timeout = 20000)
    public void sppDriverListensConnectsAndListensAgainAfterTheLinkDrops() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SppSlipDriver spp = SppSlipDriver.getInstance(app);
        spp.setStateListener(states::add);

        assertTrue(spp.start());
        awaitStates(State.LISTENING);

        // Reaches into the driver's servers list for the first server's socket, so the shadow can
        // hand that socket an incoming connection.
        List<?> servers = ReflectionHelpers.getField(spp, "servers");
        BluetoothServerSocket serverSocket = ReflectionHelpers.getField(servers.get(0), "serverSocket");
        // deviceConnected simulates a remote device connecting to that server socket and returns
        // the socket for the connection.
        BluetoothSocket socket = shadowOf(serverSocket).deviceConnected(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        awaitStates(State.LISTENING, State.CONNECTED);
        assertTrue(spp.isConnected());
        // the head unit sends a frame from a thread that then ends: the pipe breaks as a dropped link does
        Thread headUnit = new Thread(() -> {
            try {
                shadowOf(socket).getInputStreamFeeder().write(SLIP_FRAME);
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
        headUnit.start();
        headUnit.join();
        // After the drop, the driver reports DISCONNECTED and goes back to LISTENING without being
        // restarted.
        awaitStates(State.LISTENING, State.CONNECTED, State.DISCONNECTED, State.LISTENING);

        // stop succeeds from the listening state and ends with IDLE as the fifth state.
        assertTrue(spp.stop());
        awaitStates(State.LISTENING, State.CONNECTED, State.DISCONNECTED, State.LISTENING, State.IDLE);
    }

    @Test(timeout = 20000)
    public void usbChannelAsksPermissionThenCarriesTheAccessoryLink() throws Exception {
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        UsbAccessory accessory = new UsbAccessory("maker", "head unit", "", "1.0", "", "0001");
        shadowOf(usbManager).setAttachedUsbAccessory(accessory);
        // what the head unit sends first: the accessory's data, then the end of the link
        try (ParcelFileDescriptor fd = usbManager.openAccessory(accessory);
             FileOutputStream headUnit = new FileOutputStream(fd.getFileDescriptor())) {
            headUnit.write(SLIP_FRAME);
        }

        // Clears the channel's static instance so init builds a fresh one on this test's
        // application.
        ReflectionHelpers.setStaticField(UsbSlipChannel.class, "instance", null);
        UsbSlipChannel.init(app);
        UsbSlipChannel usb = UsbSlipChannel.getInstance();
        final List<Object> dialog = new ArrayList<>();
        usb.setStateListener(states::add);
        // Records the request to show the permission dialog without running it, then the dialog's
        // result, so the test can check both in order.
        usb.setDialogListener(new UsbSlipChannel.UsbDialogListener() {
            @Override
            public void requestShowDialog(Runnable showDialog) {
                dialog.add("show");
            }

            @Override
            public void onDialogResult(DialogResult result) {
                dialog.add(result);
            }
        });
        final List<String> detach = new ArrayList<>();
        usb.setDetachListener(new UsbSlipChannel.UsbDetachListener() {
            @Override
            public void onDetached() {
                detach.add("detached");
            }

            @Override
            public void onDisconnected() {
                detach.add("disconnected");
            }
        });
        usb.setEnabled(true);
        usb.setLifecycleState(UsbSlipChannel.UsbLifecycleState.RESUMED);

        assertTrue(usb.start());
        // Without permission for the accessory, the channel moves from LISTENING to
        // WAITING_PERMISSION and asks its listener once to show the dialog.
        awaitStates(State.LISTENING, State.WAITING_PERMISSION);
        assertEquals(Arrays.asList("show"), dialog);

        // Grants the permission in the shadow manager and sends the broadcast the channel waits
        // for, carrying the accessory and the granted flag.
        shadowOf(usbManager).grantPermission(accessory);
        app.sendBroadcast(new Intent("uie.multiaccess.channel.slip.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_ACCESSORY, accessory)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // Once permission is granted, the channel connects, reaches the end of the data written
        // earlier, reports DISCONNECTED and listens again.
        awaitStates(State.LISTENING, State.WAITING_PERMISSION, State.CONNECTING, State.CONNECTED,
                State.DISCONNECTED, State.LISTENING);
        assertEquals(Arrays.asList("show", UsbSlipChannel.UsbDialogListener.DialogResult.PERMISSION_GRANTED),
                dialog);
        // The end of the data reaches the detach listener only as onDisconnected; onDetached comes
        // only with the detach broadcast below.
        assertEquals(Arrays.asList("disconnected"), detach);

        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED)
                .putExtra(UsbManager.EXTRA_ACCESSORY, accessory));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("disconnected", "detached"), detach);
        // Stopping from LISTENING passes through STOPPING before IDLE.
        assertTrue(usb.stop());
        awaitStates(State.LISTENING, State.WAITING_PERMISSION, State.CONNECTING, State.CONNECTED,
                State.DISCONNECTED, State.LISTENING, State.STOPPING, State.IDLE);
    }
}
