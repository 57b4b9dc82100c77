/*
 * Finds, connects to and decodes input from a Bluetooth LE HID device, and also reads a touch
 * digitizer over an RFCOMM socket. Discovery scans for advertisements that carry one of the
 * registered 128-bit service UUIDs. In auto mode, a device whose name is in the target list is
 * connected at once and the scan stops; manual mode only reports discoveries to the callbacks. A
 * connection moves connectionState from DISCONNECTED through CONNECTING to CONNECTED, saves the
 * address and service UUID in the activity's preferences, and starts service discovery, which
 * enables report notifications and queues reads through GattExecutor. Report notifications, unless
 * paused, are decoded by handleReport into accelerometer, translate, rotate and button gesture
 * callbacks, with main-looper timers turning repeated reports into press, long-press and
 * double-click events.
 */
package uie.multiaccess.input;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import uie.multiaccess.app.UMAApplicationActivity;
import uie.multiaccess.util.AppLog;
import uie.multiaccess.util.DeviceQuirks;

/**
 * All state lives in instance fields shared by the public methods, the scan and GATT callbacks,
 * and the Runnables posted to handler. One instance tracks a single inputDevice, and connectDevice
 * refuses while one is connecting or connected.
 */
public class UMAHIDManager {
    private static final String[] knownDeviceNames = {
            "SC-02E", "SC-03E", "SC-04E",
            "SC-01F", "SC-02F", "SC-04F",
            "SCL21", "SCL22", "SCL23",
            "SM-G900F", "SM-N9008",
    };

    /**
     * Button codes that the release branch of handleReport walks to finish gestures; they match
     * the codes 1 to 4 that its press branch assigns from report bits.
     */
    static final int[] buttonCodes = {
            1,
            2,
            3,
            4,
    };

    /**
     * Matched against the service UUIDs of bonded devices in connectTouchDigitizer, then used as
     * the RFCOMM service record UUID of the socket. It is compared as a lowercase string, which is
     * the form UUID.toString produces.
     */
    private static String touchDigitizerUuid = "671fb1de-ebeb-4a15-bd9d-80a42108c727";

    /**
     * Alternates scanning in auto mode. startDiscoverDevice first posts it to run discoveryTime
     * after the scan starts; it then stops the scan, waits discoveryInterval, restarts the scan
     * and reposts itself for another discoveryTime. With the defaults that is 60 s on and 60 s
     * off. The scanning flag stays true through the off period, so the cycle ends only when
     * stopDiscoverDevice clears it, which each step checks before acting.
     */
    private class IntermittentDiscoveryTask implements Runnable {
        public void run() {
            if (scanning) {
                // Clearing the seen list at each stop and restart lets a device already reported
                // in the last window be reported and matched again in the next one.
                discoveredAddresses.clear();
                bluetoothAdapter.stopLeScan(leScanCallback);

                AppLog.error("Intermittent Discovery stopped");

                handler.postDelayed(
                        new Runnable() {
                            public void run() {
                                if (scanning) {
                                    discoveredAddresses.clear();
                                    bluetoothAdapter.startLeScan(leScanCallback);

                                    AppLog.error("Intermittent Discovery started");
                                    handler.postDelayed(IntermittentDiscoveryTask.this, discoveryTime);
                                } else {
                                    AppLog.error("Intermittent Discovery finished");
                                }
                            }
                        }, discoveryInterval);
            } else {
                AppLog.error("Intermittent Discovery finished");
            }
        }
    }

    /**
     * Registered listeners, starting with the constructor's. Every event loops over all of them in
     * insertion order, and the HID report host emulator is given only the element at index 0.
     */
    private List<UMAHIDManagerCallback> callbacks = new ArrayList<>();
    /**
     * Addresses already handled in the current scan window; leScanCallback drops any repeat
     * advertisement from them until the list is cleared at the next start or stop.
     */
    private List<String> discoveredAddresses = new ArrayList<>();
    /**
     * True from a successful startLeScan until stopDiscoverDevice or the manual-mode timer clears
     * it; the posted discovery tasks check it to decide whether to go on.
     */
    private boolean scanning;
    private Handler handler;
    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    private UMAInputDevice inputDevice;
    /**
     * Holds BluetoothProfile.STATE_DISCONNECTED, STATE_CONNECTING or STATE_CONNECTED. isConnected
     * and isConnecting read it, and it guards against a second connection attempt.
     */
    private int connectionState;
    /**
     * Gesture state per key or button code. It is created on the first report for that code and
     * removed when that code's gesture finishes.
     */
    private SparseArray<DelayedTaskScheduler> buttonStates;
    /**
     * When true, notifications from the report characteristic are dropped before decoding; battery
     * notifications are still handled.
     */
    private boolean paused;
    /**
     * Set by shutdown and never cleared in this class; it stops a later disconnect in auto mode
     * from restarting discovery.
     */
    private boolean shuttingDown;
    private SharedPreferences preferences;
    /**
     * One shared editor. Each put or remove is followed by its own commit, which writes
     * synchronously.
     */
    private SharedPreferences.Editor preferencesEditor;
    /**
     * Chosen once in the constructor by SDK level. It names both the characteristic whose
     * notifications are decoded and the one the accelerometer commands are written to.
     */
    private String reportCharacteristicUuid;
    /**
     * Non-null from the first startHIDReportHostEmulator until stopHIDReportHostEmulator drops it.
     */
    private UMAHIDReportHostEmulator hidReportHostEmulator;
    /**
     * bondStateReceiver and stopDiscoverDevice act on the bond receiver only while this is true.
     */
    private boolean bondReceiverRegistered;

    // BLE connection params
    private int leConnectionMode;
    /**
     * Defaults are set in the constructor, and all three are used as Handler delays in
     * milliseconds. connectionTimeout bounds each GATT connect attempt, discoveryTime is the
     * length of one scan window, and discoveryInterval is the pause between windows in auto mode.
     */
    private long connectionTimeout;
    private long discoveryInterval;
    private long discoveryTime;
    /**
     * Exact name used by getBondedDialMouseDevices and reported by getConnectionParameter. The
     * constructor also seeds targetDeviceNames with it, but later changes through the enable
     * methods do not touch that list.
     */
    private String discoveringDeviceName;

    // Storing multi HID device
    private UUID hidServiceUuid;
    /**
     * Service UUIDs accepted in advertisements. containsHidUuid sets hidServiceUuid to whichever
     * entry matched; that value is saved on connect and compared against service UUIDs after
     * discovery.
     */
    private ArrayList<UUID> hidServiceUuids = new ArrayList<UUID>();
    /**
     * Names that trigger an automatic connect. Matching is exact and case-sensitive, and a device
     * that advertises no name never matches.
     */
    private ArrayList targetDeviceNames = new ArrayList<String>();

    /**
     * Broadcast through the context once a connection is made and service discovery was requested
     * successfully. The disconnected action is broadcast when a connected or connecting device
     * drops.
     */
    public static final String ACTION_INPUT_DEVICE_CONNECTED =
            "viperlib.input.device.INPUT_DEVICE_CONNECTED";
    public static final String ACTION_INPUT_DEVICE_DISCONNECTED =
            "viperlib.input.device.INPUT_DEVICE_DISCONNECTED";

    /**
     * The context must be a UMAApplicationActivity, because its activity-private preferences store
     * the last connected device; any other Context fails the cast. A null callback is rejected
     * before any field is set. The handler is bound to the main looper, so every delayed gesture,
     * timeout and discovery task runs on the main thread.
     */
    public UMAHIDManager(Context context, UMAHIDManagerCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback should not be null");
        }

        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
        this.buttonStates = new SparseArray<>();
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.connectionState = BluetoothProfile.STATE_DISCONNECTED;
        this.callbacks.add(callback);
        this.preferences = ((UMAApplicationActivity) this.context).getPreferences(Context.MODE_PRIVATE);
        this.preferencesEditor = this.preferences.edit();
        this.leConnectionMode = UMAHIDConstants.BLE_AUTO_CONNECTION;
        this.connectionTimeout = 30 * 1000;
        this.discoveryInterval = 60 * 1000;
        this.discoveryTime = 60 * 1000;

        // Default accepted service UUID. connectDevice(String) and connectLastConnectedDevice fall
        // back to the same value when preferences hold none.
        hidServiceUuids.add(UUID.fromString("c1d0f554-a142-4b56-b02d-2bc23da2df50"));

        // Seeds both the bonded-device filter name and the first auto-connect target.
        this.discoveringDeviceName = "DELTA-01DMX79E";
        this.targetDeviceNames.add ( this.discoveringDeviceName);

        // SDK levels up to and including LOLLIPOP use the first UUID, later levels the second. The
        // chosen string is compared with lowercase UUID.toString output, so both are written in
        // lowercase.
        reportCharacteristicUuid = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) ?
                "00002a4d-0000-1000-8000-00805f9b34fb" :
                "c1d02a4d-a142-4b56-b02d-2bc23da2df50";
    }

    /**
     * Completes a connection from a bonding event. On a BONDING to BONDED transition, while
     * bondReceiverRegistered is true and no connection is recorded yet, it unregisters itself. It
     * then runs the same steps as the connected branch of onConnectionStateChange. Both paths
     * check for CONNECTED first, so listeners see one connect sequence whichever path runs first.
     * It dereferences inputDevice and hidServiceUuid, so both must already be set.
     */
    private BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                // -1 is the fallback when an extra is missing; it matches no bond state, so the
                // transition test fails.
                int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);

                AppLog.debug("Bond state changed: %d -> %d", prevState, state);
                if (bondReceiverRegistered && prevState == BluetoothDevice.BOND_BONDING && state == BluetoothDevice.BOND_BONDED) {
                    if (connectionState != BluetoothProfile.STATE_CONNECTED) {
                        UMAHIDManager.this.context.unregisterReceiver(bondStateReceiver);

                        connectionState = BluetoothProfile.STATE_CONNECTED;
                        preferencesEditor.putString("LAST_GATTCONNECTED_DEVICE_ADDRESS", inputDevice.getDevice().getAddress()).commit();
                        preferencesEditor.putString("LAST_GATTCONNECTED_DEVICE_HID_UUID", hidServiceUuid.toString()).commit();
                        for (UMAHIDManagerCallback callback : callbacks) {
                            callback.onInputDeviceConnected(inputDevice);
                        }
                        AppLog.debug("gatt.discoverServices()");
                        if (inputDevice.getGatt().discoverServices()) {
                            Intent connectIntent = new Intent(ACTION_INPUT_DEVICE_CONNECTED);
                            UMAHIDManager.this.context.sendBroadcast(connectIntent);
                        } else {
                            AppLog.error("GATT service discovery failed");
                        }
                        bondReceiverRegistered = false;
                    }
                }
            }
        }
    };

    /**
     * Filters each advertisement before acting on it: one without an accepted service UUID is
     * ignored, and an address already seen in this window is ignored after its first report.
     * Manual mode only reports each new device to the callbacks. Auto mode also needs the name to
     * be in targetDeviceNames and no connection or attempt in progress; it then reports the
     * device, stops the scan and connects with connectionTimeout.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // containsHidUuid also records the matching UUID in hidServiceUuid, which the
            // connected branch later saves.
            if (!containsHidUuid(scanRecord)) {
                return ;
            }

            if (discoveredAddresses.contains(device.getAddress())) {
                return;
            }
            discoveredAddresses.add(device.getAddress());
            AppLog.debug(String.format("Discovered: %s %s", device.getName(), device.getAddress()));

            if (leConnectionMode == UMAHIDConstants.BLE_MANUAL_CONNECTION) {
                UMAInputDevice discoveredDevice = new UMAInputDevice(device);
                for (UMAHIDManagerCallback callback : callbacks) {
                    callback.onInputDeviceDiscovered(discoveredDevice);
                }
            } else {
                if (device.getName() != null) { // Discovered device may have no name
                    if (targetDeviceNames.contains( device.getName() )) {
                        if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
                            UMAInputDevice discoveredDevice = new UMAInputDevice(device);
                            for (UMAHIDManagerCallback callback : callbacks) {
                                callback.onInputDeviceDiscovered(discoveredDevice);
                            }
                            // Stopping here also sends onInputDeviceDiscoveryStopped(0) when a
                            // scan was active, before the connection attempt begins.
                            stopDiscoverDevice();

                            connectDevice(discoveredDevice, connectionTimeout);
                        }
                    }
                }
            }
        }
    };

    /**
     * Walks the advertisement as a chain of length, type and payload structures, where the length
     * counts the type byte plus the payload. Only type 7 structures are examined, and only the
     * first 16 bytes of each, read little-endian with the first 8 bytes as the least significant
     * half. It returns true and sets hidServiceUuid on the first match in hidServiceUuids.
     * Example: bytes 02 01 06, then 11 07 and 16 UUID bytes. The first structure (length 2) is
     * skipped by one byte; length 17 then yields 16 UUID bytes to compare.
     */
    private boolean containsHidUuid(byte[] scanRecord) {
        boolean ret = false;
        ByteBuffer buffer = ByteBuffer.wrap(scanRecord);
        ret = false;

        // Once 16 or fewer bytes remain, no structure holding a full 128-bit UUID plus its length
        // and type bytes can fit, so the loop stops.
        while (buffer.remaining() > 16) {
            int recordLen = buffer.get() & 0xff;
            // A zero length ends the significant data, and a length beyond the remaining bytes
            // means a truncated record; either one ends the search with no match.
            if (recordLen == 0) {
                ret = false;
                break;
            }
            if (recordLen > buffer.remaining()) {
                ret = false;
                break;
            }

            // The type is read as a signed byte, so types 0x80 and above become negative and fall
            // to the default skip.
            int dataType = buffer.get();
            switch (dataType) {
                case 7: /* Complete list of 128-bit Service Class UUIDs */
                    // Reading the whole payload keeps the buffer on the next structure even when
                    // the list holds several UUIDs, of which only the first is compared. A payload
                    // shorter than 16 bytes is skipped without a match.
                    byte[] uuidBytes = new byte[recordLen - 1];
                    buffer.get(uuidBytes);
                    if (uuidBytes.length < 16) {
                        break;
                    }
                    ByteBuffer uuidBuf = ByteBuffer.wrap(uuidBytes).order(ByteOrder.LITTLE_ENDIAN);
                    long leastSig = uuidBuf.getLong();
                    long mostSig = uuidBuf.getLong();
                    UUID uuid = new UUID(mostSig, leastSig);
                    for (UUID u : hidServiceUuids) {
                        if (uuid.equals(u)) {
                            ret = true;
                            hidServiceUuid = u;
                            break;
                        }
                    }
                    break;
                default:
                    // Skips the payload; recordLen already counts the type byte read above, hence
                    // the minus one.
                    buffer.position(buffer.position() + recordLen - 1);
                    break;
            }
            if (ret) {
                break;
            }
        }
        return ret;
    }

    /**
     * Returns bonded devices whose name equals discoveringDeviceName exactly. Devices with no name
     * are left out, and a missing adapter or bonded set gives an empty set, not null.
     */
    public Set<BluetoothDevice> getBondedDialMouseDevices() {
        Set<BluetoothDevice> devices = new HashSet<BluetoothDevice>();

        if (bluetoothAdapter != null) {
            Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
            if (bondedDevices != null) {
                for (BluetoothDevice device : bondedDevices) {
                    if (this.discoveringDeviceName.equals(device.getName())) {
                        devices.add(device);
                    }
                }
            }
        }

        return devices;
    }

    /**
     * Appends a name to the auto-connect list, ignoring null, empty and duplicate names, then logs
     * the whole list. Names are never removed in this class, so each one stays a target for the
     * life of the instance.
     */
    public void addDeviceName( String deviceName) {
        if (deviceName != null && deviceName.length() != 0) {
            if (!this.targetDeviceNames.contains(deviceName)) {
                AppLog.debug("Add device name:%s", deviceName);
                this.targetDeviceNames.add(deviceName);
            } else {
                AppLog.debug("Already added:%s", deviceName);
            }

            for (int i=0;i<this.targetDeviceNames.size();i++) {
                AppLog.debug("target device list(%d):%s", i, this.targetDeviceNames.get(i).toString());
            }
        }
    }

    /**
     * The name is added even when the scan then fails to start, so it stays a target for a later
     * startDiscoverDevice.
     */
    public boolean startDiscoverDevice(String deviceName) {
        addDeviceName( deviceName);

        return startDiscoverDevice();
    }

    /**
     * Returns false without starting when Bluetooth is off or unavailable, or when a scan is
     * already running. The timer is posted before startLeScan. If startLeScan fails, the timer
     * still fires but finds scanning false and at most logs. In manual mode a discoveryTime of
     * zero or less leaves the scan running until stopDiscoverDevice.
     */
    public boolean startDiscoverDevice() {
        boolean ret = false;

        if (!isBLESupported()) {
            AppLog.warn("BLE support is not available");
        } else if (scanning) {
            AppLog.warn("BLE device scanning is already running");
        } else {
            discoveredAddresses.clear();
            if (leConnectionMode == UMAHIDConstants.BLE_MANUAL_CONNECTION) {
                if (discoveryTime > 0) {
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (UMAHIDManager.this.scanning) {
                                // Code 1 in onInputDeviceDiscoveryStopped marks this timed end,
                                // where stopDiscoverDevice reports 0.
                                scanning = false;
                                discoveredAddresses.clear();
                                bluetoothAdapter.stopLeScan(leScanCallback);
                                for (UMAHIDManagerCallback callback : callbacks) {
                                    callback.onInputDeviceDiscoveryStopped(1);
                                }
                            }
                        }
                    }, discoveryTime);
                }
            } else {
                handler.postDelayed(new IntermittentDiscoveryTask(), discoveryTime);
            }
            if (!bluetoothAdapter.startLeScan(leScanCallback)) {
                AppLog.error("startLeScan failed");
            } else {
                AppLog.info("start scanning");
                scanning = true;
                for (UMAHIDManagerCallback callback : callbacks) {
                    callback.onInputDeviceDiscoveryStarted();
                }
                ret = true;
            }
        }

        return ret;
    }

    /**
     * The list accepts the same callback more than once, and then it gets every event once per
     * registration. removeHIDManagerCallback removes one registration at a time.
     */
    public void addHIDManagerCallback(UMAHIDManagerCallback callback) {
        callbacks.add(callback);
    }

    public void removeHIDManagerCallback(UMAHIDManagerCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Each record is 6 bytes, read at offset i * 6. The top bit of its first byte is the touch
     * flag, and bytes 2-3 and 4-5 hold x and y as little-endian unsigned 16-bit values. For
     * example, bytes 0x34 0x12 give x = 0x1234.
     */
    private void dispatchTouchEvents(ByteBuffer buff, int size) {
        // rbc.read leaves buff in write mode, so its position is the count of valid bytes from
        // offset 0. With 15 bytes buffered, two records are dispatched and the last 3 bytes are
        // kept.
        byte[] touch = buff.array();
        int total = buff.position();

        for (int i = 0; i < total / 6; i++) {
            // touch[i * 6] is a signed byte, so the shift gives -1 when the top bit is set and 0
            // otherwise; only zero or non-zero matters.
            int touching = touch[i * 6] >> 7;
            int x = (touch[(i * 6) + 2] & 0xff) | ((touch[(i * 6) + 3] << 8) & 0xff00);
            int y = (touch[(i * 6) + 4] & 0xff) | ((touch[(i * 6) + 5] << 8) & 0xff00);
            // Each record yields its own single-pointer MotionEvent with equal down and event
            // times, and only ACTION_DOWN or ACTION_UP as its action.
            MotionEvent event = MotionEvent.obtain(
                    SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis(),
                    touching != 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP,
                    x,
                    y,
                    1);
            if (event != null) {
                for (UMAHIDManagerCallback callback : callbacks) {
                    callback.onTouchEvent(event);
                }
            }
        }
        // Whole records are consumed and any partial record is moved to offset 0, which is where
        // the record offsets above count from; the next read appends after it.
        buff.flip();
        buff.position((total / 6) * 6);
        buff.compact();
    }

    /**
     * Blocks the calling thread. It connects an RFCOMM socket to a bonded device that offers
     * touchDigitizerUuid, then reads in a loop and dispatches complete 6-byte records. With no
     * such device it returns at once. Once connected it returns only on an IOException, including
     * ClosedByInterruptException when the thread is interrupted during a read, and finally closes
     * the channel. It looks up its own default adapter and only logs when Bluetooth is off.
     */
    public void connectTouchDigitizer() {
        ReadableByteChannel rbc = null;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
            if (devices != null) {
                try {
                    BluetoothDevice target = null;
                    // The inner break ends only the scan of one device's UUIDs, so the outer loop
                    // goes on and the last bonded device that offers the UUID is the one chosen.
                    for (BluetoothDevice vdevice : bluetoothAdapter.getBondedDevices()) {
                        ParcelUuid[] ids = vdevice.getUuids();
                        if (ids != null) {
                            for (int j=0;j<ids.length;j++) {
                                if (ids[j].getUuid().toString().equals(touchDigitizerUuid)) {
                                    target = vdevice;
                                    break;
                                }
                                if (target != null) {
                                    break;
                                }
                            }
                        }
                    }
                    if (target != null) {
                        AppLog.debug("Connect to " + target);
                        BluetoothSocket socket = target.createRfcommSocketToServiceRecord(UUID.fromString(touchDigitizerUuid));
                        socket.connect();

                        rbc = Channels.newChannel(socket.getInputStream());
                        // 1024 bytes hold 170 full records and a partial one. Dispatch leaves at
                        // most 5 bytes behind, so every read has room.
                        ByteBuffer buff = ByteBuffer.allocate(1024);
                        while (true) {
                            int read = rbc.read(buff);
                            if (read > 0) {
                                dispatchTouchEvents(buff, read);
                            }
                        }
                    }
                } catch (ClosedByInterruptException e) {
                    AppLog.debug("closed by interrupt");
                } catch (IOException e) {
                    AppLog.errorException(e);
                } finally {
                    if (rbc != null) {
                        try {
                            rbc.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        } else {
            AppLog.warn("BluetoothAdapter is not available");
        }
    }

    /**
     * Returns true only when a scan was active and is now stopped; that path sends
     * onInputDeviceDiscoveryStopped(0) to every callback. With Bluetooth off it returns false and
     * leaves the scanning flag as it was. The bond receiver is unregistered here whenever
     * bondReceiverRegistered is set, even when no scan is running.
     */
    public boolean stopDiscoverDevice() {
        boolean ret;

        AppLog.info("stop BLE scanning: scanning %s", scanning);

        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            if (bondReceiverRegistered) {
                context.unregisterReceiver(bondStateReceiver);
            }
            if (scanning) {
                scanning = false;
                discoveredAddresses.clear();
                bluetoothAdapter.stopLeScan(leScanCallback);

                for (UMAHIDManagerCallback callback : callbacks) {
                    callback.onInputDeviceDiscoveryStopped(0);
                }

                ret = true;
            } else {
                ret = false;
            }
        } else {
            AppLog.warn("BLE is not available");
            ret = false;
        }

        return ret;
    }

    /**
     * Writes the start command to the report characteristic over GATT, and writes it again 10 ms
     * later; it returns whether the first write was accepted. It requires a connection, completed
     * service discovery and a notifiable report characteristic. It returns false and logs a warning
     * otherwise, except when the characteristic is missing, which returns false with no log.
     */
    public boolean startAccelerometerUpdates() {
        boolean ret = false;
        if (isConnected()) {
            BluetoothGattService hidService = inputDevice.getGatt().getService(UUID.fromString("00001812-0000-1000-8000-00805f9b34fb"));
            if (hidService != null) {
                final BluetoothGattCharacteristic characteristic =
                        hidService.getCharacteristic(UUID.fromString(reportCharacteristicUuid));
                if (characteristic != null) {
                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                        // The start and stop commands differ only in their last byte: 0x11 here
                        // and 0x10 in stopAccelerometerUpdates.
                        final byte[] cmd_start = { 0x21, 0x09, 0x02, 0x00, 0x01, 0x00, 0x01, 0x00, 0x11 };
                        final BluetoothGatt gatt = inputDevice.getGatt();
                        characteristic.setValue(cmd_start);
                        boolean written = gatt.writeCharacteristic(characteristic);
                        // The repeat write is posted on the main-looper handler and its result is
                        // discarded. It reuses the same characteristic object, so the value is set
                        // again before writing.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                characteristic.setValue(cmd_start);
                                gatt.writeCharacteristic(characteristic);
                            }
                        }, 10);
                        ret = written;
                    } else {
                        AppLog.warn("Report characteristic is read only");
                    }
                }
            } else {
                AppLog.warn("input device is connected, but service and characteristic has not been discovered");
            }
        } else {
            AppLog.warn("input device is not connected");
        }
        return ret;
    }

    /**
     * Mirror of startAccelerometerUpdates with the stop command: the same preconditions, the same
     * repeat write 10 ms later, and a return value that reflects only the first write. A missing
     * characteristic returns false with no log. shutdown calls it before disconnectDevice, since
     * it needs the connection still open.
     */
    public boolean stopAccelerometerUpdates() {
        boolean ret = false;
        if (isConnected()) {
            BluetoothGattService hidService = inputDevice.getGatt().getService(UUID.fromString("00001812-0000-1000-8000-00805f9b34fb"));
            if (hidService != null) {
                final BluetoothGattCharacteristic characteristic =
                        hidService.getCharacteristic(UUID.fromString(reportCharacteristicUuid));
                if (characteristic != null) {
                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                        final byte[] cmd_stop = { 0x21, 0x09, 0x02, 0x00, 0x01, 0x00, 0x01, 0x00, 0x10 };
                        final BluetoothGatt gatt = inputDevice.getGatt();
                        characteristic.setValue(cmd_stop);
                        boolean written = gatt.writeCharacteristic(characteristic);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                characteristic.setValue(cmd_stop);
                                gatt.writeCharacteristic(characteristic);
                            }
                        }, 10);
                        ret = written;
                    } else {
                        AppLog.warn("Report characteristic is read only");
                    }
                }
            } else {
                AppLog.warn("input device is connected, but service and characteristic has not been discovered");
            }
        } else {
            AppLog.warn("input device is not connected");
        }
        return ret;
    }

    /**
     * Returns true once the address is well formed, even if the connect below is then refused
     * because another attempt or connection exists. An invalid address returns false and changes
     * nothing. hidServiceUuid is restored from preferences, falling back to the default UUID,
     * because no advertisement was parsed on this path and the connected branch saves that field.
     */
    public boolean connectDevice(String address, long timeout) {
        boolean ret;

        if (BluetoothAdapter.checkBluetoothAddress(address)) {
            hidServiceUuid = UUID.fromString(preferences.getString("LAST_GATTCONNECTED_DEVICE_HID_UUID",
                "c1d0f554-a142-4b56-b02d-2bc23da2df50" ));

            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            connectDevice( new UMAInputDevice(device), timeout);
            ret = true;
        } else {
            AppLog.error("MAC address:%s does not found", address);
            ret = false;
        }
        return ret;
    }

    /**
     * Refuses, with only a log, while a connection or attempt exists. DeviceQuirks flags decide
     * whether connectGatt runs on the main looper instead of the calling thread, and whether
     * autoConnect is passed to it.
     */
    public void connectDevice(UMAInputDevice device, long timeout) {
        if (isConnecting() || isConnected()) {
            AppLog.warn("connect failed: in progress or already connected");
        } else {
            AppLog.debug("Connect to GATT server: %s, bondState=%d", device.getDevice().getAddress(), device.getDevice().getBondState());

            final boolean connectOnUiThread = DeviceQuirks.hasFlag(1L);
            final boolean autoConnect = DeviceQuirks.hasFlag(2L);
            AppLog.debug( "connectOnUiThread = " + connectOnUiThread +
                    ", autoConnect = " + autoConnect);
            if (connectOnUiThread) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        connectInternal(device, autoConnect, timeout);
                    }
                });
            } else {
                connectInternal(device, autoConnect, timeout);
            }
        }
    }

    /**
     * Reconnects to the address saved by the last successful connection and restores the matching
     * service UUID. It returns false if a connection or attempt exists, or if the saved address is
     * absent or malformed. Otherwise it returns true once the attempt is started or posted, which
     * says nothing about whether it succeeds.
     */
    public boolean connectLastConnectedDevice(long timeout) {
        boolean ret;

        if (isConnecting() || isConnected()) {
            AppLog.warn("connect failed: in progress or already connected");
            ret = false;
        } else {
            String address = preferences.getString("LAST_GATTCONNECTED_DEVICE_ADDRESS", "");
            if (BluetoothAdapter.checkBluetoothAddress(address)) {
                hidServiceUuid = UUID.fromString(
                        preferences.getString("LAST_GATTCONNECTED_DEVICE_HID_UUID",
                                "c1d0f554-a142-4b56-b02d-2bc23da2df50" ) );

                final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
                AppLog.debug("Connect to GATT server: %s, bondState=%d", device.getAddress(), device.getBondState());
                final boolean connectOnUiThread = DeviceQuirks.hasFlag(1L);
                final boolean autoConnect = DeviceQuirks.hasFlag(2L);
                AppLog.debug( "connectOnUiThread = " + connectOnUiThread +
                        ", autoConnect = " + autoConnect);
                if (connectOnUiThread) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            connectInternal(new UMAInputDevice(device), autoConnect, timeout);
                        }
                    });
                } else {
                    connectInternal(new UMAInputDevice(device), autoConnect, timeout);
                }
                ret = true;
            } else {
                AppLog.warn("connect failed: an address stored in the preference is invalid or none.");
                ret = false;
            }
        }
        return ret;
    }

    /**
     * inputDevice and CONNECTING are set before connectGatt so that gattCallback, which ignores
     * events while inputDevice is null, accepts the first state change. On success a timeout is
     * posted. If the attempt is still CONNECTING when it fires, it closes the device and reports
     * reason 1; in auto mode it also forgets the saved address and scans again. The timeout is not
     * cancelled on success; it relies on connectionState having left CONNECTING.
     */
    private void connectInternal(final UMAInputDevice device, final boolean autoConnect, long timeout) {
        inputDevice = device;
        connectionState = BluetoothProfile.STATE_CONNECTING;

        final BluetoothGatt gatt = device.getDevice().connectGatt(context, autoConnect, gattCallback);
        // A null gatt is reported with reason 2. connectionState returns to DISCONNECTED in that
        // case, since no timeout is posted.
        if (gatt == null) {
            AppLog.error("BluetoothGatt.connectGatt() returned null");
            connectionState = BluetoothProfile.STATE_DISCONNECTED;
            for (UMAHIDManagerCallback callback : callbacks) {
                callback.onInputDeviceFailToConnect(2);
            }
        } else {
            device.setGatt(gatt);

            handler.postDelayed(new Runnable() {
                public void run() {
                    if (connectionState == BluetoothProfile.STATE_CONNECTING) {
                        AppLog.error("GATT connection failure due to timeout");
                        connectionState = BluetoothProfile.STATE_DISCONNECTED;
                        if (inputDevice != null) {
                            inputDevice.close();
                            inputDevice = null;
                        }
                        for (UMAHIDManagerCallback callback : callbacks) {
                            callback.onInputDeviceFailToConnect(1);
                        }

                        // Clearing the saved address keeps connectLastConnectedDevice from
                        // retrying the device that just timed out.
                        if (leConnectionMode == UMAHIDConstants.BLE_AUTO_CONNECTION) {
                            clearLastConnectedDeviceAddress();
                            startDiscoverDevice();
                        }
                    }
                }
            },timeout);
        }
    }

    /**
     * Only asks the GATT link to disconnect. Closing the device, clearing inputDevice, the
     * callbacks and any auto rediscovery follow when onConnectionStateChange reports
     * STATE_DISCONNECTED.
     */
    public void disconnectDevice() {
        if ((isConnected() || isConnecting()) && inputDevice != null) {
            AppLog.debug("HID device disconnect");
            inputDevice.getGatt().disconnect();
        } else {
            AppLog.warn("disconnect failed: in progress or already disconnected");
        }
    }

    /**
     * Removing both keys makes a later connectLastConnectedDevice return false and makes
     * connectDevice(String) fall back to the default service UUID.
     */
    public void clearLastConnectedDeviceAddress() {
        preferencesEditor.remove("LAST_GATTCONNECTED_DEVICE_ADDRESS").commit();
        preferencesEditor.remove("LAST_GATTCONNECTED_DEVICE_HID_UUID").commit();
    }

    public String getLastConnectedDeviceAddress(String defaultAddress) {
        return preferences.getString("LAST_GATTCONNECTED_DEVICE_ADDRESS", defaultAddress);
    }

    public UMAInputDevice getConnectedInputDevice() {
        return isConnected() ? inputDevice : null;
    }

    /**
     * Requires both a device and the CONNECTED state; isConnecting checks only the state.
     */
    public boolean isConnected() {
        return inputDevice != null && connectionState == BluetoothProfile.STATE_CONNECTED;
    }

    public boolean isConnecting() {
        return connectionState == BluetoothProfile.STATE_CONNECTING;
    }

    public boolean isDiscovering() {
        return scanning;
    }

    /**
     * The emulator is created once, with the port of that call and the callback at index 0, so at
     * least one callback must be registered. Later calls reuse it and ignore their port. The
     * result is that of start(), but the instance is kept even when start() returns false, so
     * isHIDReportHostEmulatorRunning reports true then.
     */
    public boolean startHIDReportHostEmulator(int port) {
        if (hidReportHostEmulator == null) {
            hidReportHostEmulator = new UMAHIDReportHostEmulator(context, port, callbacks.get(0));
        }

        return hidReportHostEmulator.start();
    }

    /**
     * Returns false when no emulator exists. Otherwise it stops the emulator and drops it, so the
     * next start builds a new one on the new port.
     */
    public boolean stopHIDReportHostEmulator() {
        boolean ret = false;

        if (hidReportHostEmulator != null) {
            hidReportHostEmulator.stop();
            hidReportHostEmulator = null;
            ret = true;
        }

        return ret;
    }

    public boolean isHIDReportHostEmulatorRunning() {
        return hidReportHostEmulator != null;
    }

    /**
     * Tests only that an adapter exists and is enabled. A SecurityException from the adapter
     * counts as unsupported, so callers get false instead of an exception.
     */
    public boolean isBLESupported() {
        boolean supported;

        try {
            supported = (bluetoothAdapter != null && bluetoothAdapter.isEnabled());
        } catch (SecurityException e) {
            supported = false;
        }

        return supported;
    }

    /**
     * Takes effect on the next report notification; events already scheduled on the handler still
     * fire.
     */
    public void pause(boolean paused) {
        this.paused = paused;
    }

    /**
     * shuttingDown is set first so that the disconnect this triggers does not restart discovery in
     * auto mode. The accelerometer stop comes before disconnectDevice because it needs the
     * connection. The disconnect itself completes later in onConnectionStateChange.
     */
    public void shutdown() {
        this.shuttingDown = true;
        stopHIDReportHostEmulator();
        stopDiscoverDevice();
        stopAccelerometerUpdates();
        disconnectDevice();
    }

    /**
     * Each scan result and each startDiscoverDevice reads the mode. Switching while scanning
     * changes how results are handled at once, but the kind of timer already posted for the
     * current scan stays as it was.
     */
    public void enableManualConnection() {
        this.leConnectionMode = UMAHIDConstants.BLE_MANUAL_CONNECTION;
    }

    public void enableManualConnection(long discoveryTime) {
        this.leConnectionMode = UMAHIDConstants.BLE_MANUAL_CONNECTION;
        this.discoveryTime = discoveryTime;
    }

    public void enableManualConnection(long discoveryTime, String discoveringDeviceName) {
        this.leConnectionMode = UMAHIDConstants.BLE_MANUAL_CONNECTION;
        this.discoveryTime = discoveryTime;
        this.discoveringDeviceName = discoveringDeviceName;
    }

    public void enableAutoConnection() {
        this.leConnectionMode = UMAHIDConstants.BLE_AUTO_CONNECTION;
    }

    /**
     * Values are taken as given, with no range check, and used directly as Handler delays in
     * milliseconds.
     */
    public void enableAutoConnection(long connectionTimeout, long discoveryTime, long discoveryInterval) {
        this.leConnectionMode = UMAHIDConstants.BLE_AUTO_CONNECTION;
        this.connectionTimeout = connectionTimeout;
        this.discoveryTime = discoveryTime;
        this.discoveryInterval = discoveryInterval;
    }

    public void enableAutoConnection(long connectionTimeout, long discoveryTime, long discoveryInterval, String discoveringDeviceName) {
        this.leConnectionMode = UMAHIDConstants.BLE_AUTO_CONNECTION;
        this.connectionTimeout = connectionTimeout;
        this.discoveryTime = discoveryTime;
        this.discoveryInterval = discoveryInterval;
        this.discoveringDeviceName = discoveringDeviceName;
    }

    /**
     * No duplicate check is made; a duplicate only adds one more comparison per scan result.
     */
    public void addHIDServiceUUID(UUID uuid) {
        hidServiceUuids.add(uuid);
    }

    public void addHIDServiceUUID(UUID[] uuids) {
        for (UUID uuid : uuids) {
            addHIDServiceUUID(uuid);
        }
    }

    /**
     * Builds a new snapshot on each call. The MAC address is that of inputDevice, which is set
     * from the start of a connection attempt, and is null when there is none.
     */
    public UMAHIDManagerParameter getConnectionParameter() {
        UMAHIDManagerParameter param = new UMAHIDManagerParameter();
        param.setAutoConnectionTimeout(connectionTimeout);
        param.setDiscoveryInterval(discoveryInterval);
        param.setDiscoveryTime(discoveryTime);
        param.setHIDDeviceMACAddress(inputDevice != null ? inputDevice.getDevice().getAddress() : null);
        param.setLeConnectionMode(leConnectionMode);
        param.setDiscoveringDeviceName(discoveringDeviceName);

        return param;
    }

    // pendingFlags: 0 released, 1 pressed, 2 long press, 3 second press of a double click
    private void handleButtonEvent(final int keyCode, final int value) {
        // Handles the direction codes 5 to 8 from handleReport. Each report cancels the tasks
        // pending for its code, so a burst of reports spaced under 250 ms gives one translate
        // event 250 ms after the last one. For example, reports at 0, 100 and 200 ms give a single
        // translate at 450 ms. If reports keep coming 600 ms or more after the state was created,
        // the first such report posts long press BEGAN, and each later one pushes ENDED to 200 ms
        // after it.
        DelayedTaskScheduler state = buttonStates.get(keyCode);
        if (state == null) {
            state = new DelayedTaskScheduler(handler);
            state.pendingFlags = 1;

            buttonStates.put(keyCode, state);
        } else {
            state.cancelAll();
        }

        // elapsed is measured from the state's creationTime, and the state is created on the first
        // report of a burst, so this spans the whole burst rather than the gap since the previous
        // report.
        long elapsed = System.currentTimeMillis() - state.creationTime;
        if (elapsed >= 600) {
            switch (state.pendingFlags) {
                case 1:
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (UMAHIDManagerCallback callback : callbacks) {
                                callback.onLongPressButtonEvent(keyCode, UMAHIDConstants.GESTURE_STATE_BEGAN);
                            }
                        }
                    });
                    state.pendingFlags = 2;
                    break;

                case 2:
                    state.schedule(new Runnable() {
                        @Override
                        public void run() {
                            // Send KeyEvent.ACTION_UP
                            for (UMAHIDManagerCallback callback : callbacks) {
                                callback.onLongPressButtonEvent(keyCode, UMAHIDConstants.GESTURE_STATE_ENDED);
                            }

                            buttonStates.delete(keyCode);
                        }
                    }, 200);
                    break;
            }
        } else {
            state.schedule(new Runnable() {
                @Override
                public void run() {
                    // Codes 5 and 6 move along the second translate argument, 7 and 8 along the
                    // first; value is +1 or -1 from handleReport.
                    switch (keyCode) {
                        case 5:
                        case 6:
                            for (UMAHIDManagerCallback callback : callbacks) {
                                callback.onTranslateEvent(0, value);
                            }
                            break;

                        case 7:
                        case 8:
                            for (UMAHIDManagerCallback callback : callbacks) {
                                callback.onTranslateEvent(value, 0);
                            }
                            break;
                    }

                    buttonStates.remove(keyCode);

                }
            }, 250);
        }
    }

    /**
     * Decodes one report of at least 6 bytes and drops shorter ones. Byte 0 equal to 1 marks
     * accelerometer data in bytes 1 to 3. Byte 4 carries two direction fields, byte 5 carries
     * rotation and two buttons, and an optional byte 6 carries two more buttons. Several of these
     * can fire from one report.
     */
    private void handleReport(byte[] value) {
        int buttonCode;
        DelayedTaskScheduler state;
        long elapsed;

        if (value.length < 6) {
            return; /* Invalid size */
        }

        // accelerometer
        if (value[0] == 1) {
            UMASensorEvent event = new UMASensorEvent();
            event.timestamp = System.nanoTime();
            event.sensor = 1;
            // The bytes are signed, so each axis spans -1.28 to 1.27; a byte of -50 gives -0.5.
            event.x = value[1] / 100.0;
            event.y = value[2] / 100.0;
            event.z = value[3] / 100.0;

            for (UMAHIDManagerCallback callback : callbacks) {
                callback.onAccelerometerUpdateEvent(event);
            }
        }

        // Bits 4 to 6 only need to be non-zero, and bit 7 gives the sign. 0x90 yields -1 on code 5
        // and 0x10 yields +1 on code 6; the magnitude is not passed on.
        if (((value[4] & 0x70) >> 4) > 0) {
            final int value0 = (value[4] & 0x80) > 0 ? -1 : 1;
            final int keyCode = value0 < 0 ? 5 : 6;
            handleButtonEvent(keyCode, value0);
        }

        // Same scheme in the low nibble: bits 0 to 2 must be non-zero and bit 3 gives the sign.
        // 0x09 yields -1 on code 7 and 0x01 yields +1 on code 8.
        if ((value[4] & 0x07) > 0) {
            final int value0 = (value[4] & 0x08) > 0 ? -1 : 1;
            final int keyCode = value0 > 0 ? 8 : 7;
            handleButtonEvent(keyCode, value0);
        }

        // Bit 5 doubles the step count and the low 5 bits are passed as the code, so 0x23 gives
        // code 3 with 2 steps. Rotation is posted straight to the handler with no gesture timing.
        if ((value[5] & 0x3f) > 0) { /* rotation */
            int steps = (value[5] & 0x20) > 0 ? 2 : 1;
            final int code = value[5] & 0x1f;
            final int fSteps = steps;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (UMAHIDManagerCallback callback : callbacks) {
                        callback.onRotateEvent(code, fSteps);
                    }
                }
            });
        }

        if ((value[5] & 0x80) > 0 || (value[5] & 0x40) > 0 ||
            (value.length > 6 && (value[6] & 0x01) > 0) ||
            (value.length > 6 && (value[6] & 0x02) > 0)) {  /* Button pressed */
            // Only one button is tracked per report, chosen in this priority order, so while two
            // are held only the first is followed.
            if ((value[5] & 0x80) > 0) {
                buttonCode = 2;
            } else if ((value[5] & 0x40) > 0) {
                buttonCode = 1;
            } else if (value.length > 6 && (value[6] & 0x01) > 0) {
                buttonCode = 3;
            } else if (value.length > 6 && (value[6] & 0x02) > 0) {
                buttonCode = 4;
            } else {
                buttonCode = 0;
            }

            // Uses the same buttonStates as handleButtonEvent; the button codes 1 to 4 do not
            // collide with the direction codes 5 to 8.
            state = buttonStates.get(buttonCode);
            if (state == null) {
                state = new DelayedTaskScheduler(handler);
                state.pendingFlags = 1;

                buttonStates.put(buttonCode, state);
            } else {
                state.cancelAll();
            }

            elapsed = System.currentTimeMillis() - state.creationTime;
            // A press report 600 ms or more after the state was created turns a plain press into a
            // long press. BEGAN is posted once, and flag 2 stops it repeating. The cancelAll above
            // has already dropped the pending press-down.
            if (elapsed >= 600) {
                if (state.pendingFlags == 1) {
                    final int code = buttonCode;

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (UMAHIDManagerCallback callback : callbacks) {
                                callback.onLongPressButtonEvent(code, UMAHIDConstants.GESTURE_STATE_BEGAN);
                            }
                        }
                    });

                    state.pendingFlags = 2;
                }
            } else if (state.pendingFlags == 0 &&
                    elapsed <= 200) {
                // A second press within 200 ms of the first press, after a release set flag 0,
                // marks a double click. The cancelAll above dropped the pending press-up. Example:
                // press at 0, release at 80, press at 150 sets flag 3, and a release at 220 posts
                // onDoubleClickEvent.
                state.pendingFlags = 3;
            } else if (state.pendingFlags == 1) {
                // A press report under 600 ms with flag 1 moves press-down to 250 ms after that
                // report, so a run of repeated reports gives one press-down.
                final int code = buttonCode;

                state.schedule(new Runnable() {
                    @Override
                    public void run() {
                        for (UMAHIDManagerCallback callback : callbacks) {
                            callback.onPressDownButtonEvent(code);
                        }
                    }
                }, 250);
            }
        } else {    /* All buttons released */
            // A report with no button bits releases every tracked button, and each one finishes
            // according to its flag.
            for (final int code : buttonCodes) {
                state = buttonStates.get(code);

                if (state != null) {
                    switch (state.pendingFlags) {
                        case 1:
                            // The state is kept with flag 0 while press-up is pending, so a quick
                            // second press can still find it and turn it into a double click.
                            state.schedule(new Runnable() {
                                @Override
                                public void run() {
                                    for (UMAHIDManagerCallback callback : callbacks) {
                                        callback.onPressUpButtonEvent(code);
                                    }

                                    buttonStates.delete(code);
                                }
                            }, 250);
                            state.pendingFlags = 0;
                            break;
                        case 3:
                            state.cancelAll();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    for (UMAHIDManagerCallback callback : callbacks) {
                                        callback.onDoubleClickEvent(code);
                                    }

                                    buttonStates.delete(code);
                                }
                            });
                            break;
                        case 2:
                            state.cancelAll();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    for (UMAHIDManagerCallback callback : callbacks) {
                                        callback.onLongPressButtonEvent(code, UMAHIDConstants.GESTURE_STATE_ENDED);
                                    }

                                    buttonStates.delete(code);
                                }
                            });
                            break;
                        // Flag 0 with nothing pending, or any other flag, only drops the state, so
                        // the next press starts fresh.
                        default:
                            buttonStates.delete(code);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Connection changes update connectionState and the listeners. Reads and descriptor writes
     * wake GattExecutor so its next queued request can go, and notifications feed handleReport and
     * the battery level.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            // Events that arrive after the device was cleared, for example from an attempt that
            // timed out, are ignored.
            if (inputDevice == null) {
                return;
            }
            BluetoothDevice device;

            AppLog.info("Connection status changed: %s (status %d -> %d, Bond state %d)",
                    gatt.getDevice().getName(), status, newState, gatt.getDevice().getBondState());
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                device = gatt.getDevice();
                // A repeated CONNECTED, for instance after bondStateReceiver already handled the
                // connection, is ignored so listeners hear of it once.
                if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                    return ;
                }
                connectionState = newState;
                // Saving before discovery lets connectLastConnectedDevice and
                // connectDevice(String) find this device and its service UUID later.
                preferencesEditor.putString("LAST_GATTCONNECTED_DEVICE_ADDRESS", device.getAddress()).commit();
                preferencesEditor.putString("LAST_GATTCONNECTED_DEVICE_HID_UUID", hidServiceUuid.toString()).commit();
                for (UMAHIDManagerCallback callback : callbacks) {
                    callback.onInputDeviceConnected(inputDevice);
                }
                AppLog.debug("gatt.discoverServices()");
                // The connected broadcast goes out only when the discovery request is accepted,
                // but listeners were already told of the connection either way.
                if (gatt.discoverServices()) {
                    Intent intent = new Intent(ACTION_INPUT_DEVICE_CONNECTED);
                    UMAHIDManager.this.context.sendBroadcast(intent);
                } else {
                    AppLog.error("GATT service discovery failed");
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED &&
                    (connectionState == BluetoothProfile.STATE_CONNECTED
                    || connectionState == BluetoothProfile.STATE_CONNECTING)) {
                // A drop from CONNECTING is handled here too, so a failed attempt ends before its
                // timeout; the timeout then finds DISCONNECTED and does nothing.
                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                Intent intent = new Intent(ACTION_INPUT_DEVICE_DISCONNECTED);
                UMAHIDManager.this.context.sendBroadcast(intent);

                // Pending GattExecutor requests belong to the lost link, so they are cancelled
                // before the listeners run.
                GattExecutor.getInstance().cancelRequests();

                for (UMAHIDManagerCallback callback : callbacks) {
                    // Listeners get the device before it is closed and cleared.
                    callback.onInputDeviceDisconnected(inputDevice);
                }

                inputDevice.close();
                inputDevice = null;

                if (leConnectionMode == UMAHIDConstants.BLE_AUTO_CONNECTION &&
                        !shuttingDown) {
                    // Rediscovery is posted to the main-looper handler instead of running inside
                    // the GATT callback.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            startDiscoverDevice();
                        }
                    });
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            String characteristicUuid = characteristic.getUuid().toString();

            // Only exact lowercase UUID strings match, as UUID.toString produces. Battery
            // notifications are read as an unsigned byte at offset 0.
            if (characteristicUuid.equals(reportCharacteristicUuid)) {
                if (!paused) handleReport(characteristic.getValue());
            } else if (characteristicUuid.equals("00002a19-0000-1000-8000-00805f9b34fb")) {
                if (characteristic.getValue() != null) {
                    int value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

                    inputDevice.setIntProperty(UMAInputDevice.PROP_BATTERY_LEVEL, value);
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Woken before the status check, so a failed read still releases the next queued
            // request.
            GattExecutor.getInstance().wakeWaiter();

            if (status == BluetoothGatt.GATT_SUCCESS) {
                String serviceUuid = characteristic.getService().getUuid().toString();
                String characteristicUuid = characteristic.getUuid().toString();

                // The service matches by either the fixed UUID or the one found in the
                // advertisement. Its characteristics are read, but their values are not stored.
                if (serviceUuid.equals("00001812-0000-1000-8000-00805f9b34fb") ||
                    serviceUuid.equals(hidServiceUuid.toString())) {
                    if (characteristicUuid.equals("00002a4b-0000-1000-8000-00805f9b34fb")) {
                        /* stub */
                    } else if (characteristicUuid.equals("00002a4e-0000-1000-8000-00805f9b34fb")) {
                        /* stub */
                    }

                } else if (serviceUuid.equals("0000180a-0000-1000-8000-00805f9b34fb")) {
                    if (characteristicUuid.equals("00002a29-0000-1000-8000-00805f9b34fb")) {
                        String manufacturerName = characteristic.getStringValue(0);

                        inputDevice.setStringProperty(UMAInputDevice.PROP_MANUFACTURER_NAME, manufacturerName);
                    } else if (characteristicUuid.equals("00002a24-0000-1000-8000-00805f9b34fb")) {
                        String modelNumber = characteristic.getStringValue(0);

                        inputDevice.setStringProperty(UMAInputDevice.PROP_MODEL_NUMBER, modelNumber);
                    } else if (characteristicUuid.equals("00002a28-0000-1000-8000-00805f9b34fb")) {
                        String softwareRev = characteristic.getStringValue(0);

                        inputDevice.setStringProperty(UMAInputDevice.PROP_SOFTWARE_REVISION, softwareRev);
                    } else if (characteristicUuid.equals("00002a27-0000-1000-8000-00805f9b34fb")) {
                        String hardwareRev = characteristic.getStringValue(0);

                        inputDevice.setStringProperty(UMAInputDevice.PROP_HARDWARE_REVISION, hardwareRev);
                    }
                } else if (serviceUuid.equals("0000180f-0000-1000-8000-00805f9b34fb")) {
                    if (characteristicUuid.equals("00002a19-0000-1000-8000-00805f9b34fb")) {
                        if (characteristic.getValue() != null) {
                            int value = characteristic.getValue()[0];

                            inputDevice.setIntProperty(UMAInputDevice.PROP_BATTERY_LEVEL, value);
                        }
                    }
                } else if (serviceUuid.equals("00001800-0000-1000-8000-00805f9b34fb")) {
                    if (characteristicUuid.equals("00002a00-0000-1000-8000-00805f9b34fb")) {
                        String deviceName = characteristic.getStringValue(0);

                        inputDevice.setStringProperty(UMAInputDevice.PROP_DEVICE_NAME, deviceName);
                    } else if (characteristicUuid.equals("00002a01-0000-1000-8000-00805f9b34fb")) {
                        int appearance = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);

                        inputDevice.setIntProperty(UMAInputDevice.PROP_APPEARANCE, appearance);
                    }
                }
            } else {
                AppLog.error("failed with error %d", status);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        }

        // Completes a descriptor write queued in onServicesDiscovered and lets the next queued
        // request go.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            GattExecutor.getInstance().wakeWaiter();
        }

        // Sets up the device once its services are known. In the HID service it reads three
        // characteristics and enables report notifications. It reads every characteristic of the
        // service whose values fill the manufacturer, model and revision properties, and it
        // enables and reads the battery level. All reads and descriptor writes go through
        // GattExecutor, whose waiter the read and descriptor-write callbacks wake. A failed
        // discovery only logs, leaving the link connected with no notifications enabled.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                GattExecutor exec = GattExecutor.getInstance();

                for (BluetoothGattService service : gatt.getServices()) {
                    String serviceUuid = service.getUuid().toString();

                    AppLog.trace("service %s", serviceUuid);
                    if (serviceUuid.equals("00001812-0000-1000-8000-00805f9b34fb") ||
                        serviceUuid.equals(hidServiceUuid.toString())) {
                        BluetoothGattCharacteristic characteristic =
                                service.getCharacteristic(UUID.fromString("00002a4e-0000-1000-8000-00805f9b34fb"));
                        if (characteristic != null) {
                            exec.readCharacteristic(gatt, characteristic);
                        }

                        characteristic = service.getCharacteristic(UUID.fromString(reportCharacteristicUuid));
                        if (characteristic != null) {
                            // setCharacteristicNotification only enables delivery on this side.
                            // Writing ENABLE_NOTIFICATION_VALUE to the descriptor asks the device
                            // to send, and both are needed before onCharacteristicChanged fires.
                            gatt.setCharacteristicNotification(characteristic, true);

                            BluetoothGattDescriptor descriptor =
                                    characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                            if (descriptor != null) {
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                                exec.writeDescriptor(gatt, descriptor);
                            }
                        }

                        characteristic = service.getCharacteristic(UUID.fromString("00002a4b-0000-1000-8000-00805f9b34fb"));
                        if (characteristic != null) {
                            exec.readCharacteristic(gatt, characteristic);
                        }

                        characteristic = service.getCharacteristic(UUID.fromString("00002a4a-0000-1000-8000-00805f9b34fb"));
                        if (characteristic != null) {
                            exec.readCharacteristic(gatt, characteristic);
                        }

                    } else if (serviceUuid.equals("0000180a-0000-1000-8000-00805f9b34fb")) {
                        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                            exec.readCharacteristic(gatt, characteristic);
                        }
                    } else if (serviceUuid.equals("0000180f-0000-1000-8000-00805f9b34fb")) {
                        BluetoothGattCharacteristic characteristic =
                                service.getCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"));
                        if (characteristic != null) {
                            // Notify and read are each set up only when the properties allow them,
                            // so a battery level that is only readable is still read once.
                            int property = characteristic.getProperties();

                            if ((property & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                                gatt.setCharacteristicNotification(characteristic, true);

                                BluetoothGattDescriptor descriptor =
                                        characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                                if (descriptor != null) {
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                                    exec.writeDescriptor(gatt, descriptor);
                                }
                            }

                            if ((property & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                                exec.readCharacteristic(gatt, characteristic);
                            }
                        }
                    } else if (serviceUuid.equals("00001803-0000-1000-8000-00805f9b34fb")) {
                        /* Link Loss service: ignored */
                    }
                }
            } else {
                AppLog.warn("Service discovery failed with error %d", status);
            }
        }
    };
}
