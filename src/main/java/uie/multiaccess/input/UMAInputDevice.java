/*
 * Describes one remote input device and its known properties. The constructor used sets the device
 * type: a GATT handle makes a rotary switch, a BluetoothDevice or an NSD service makes a touch
 * digitizer, and no argument makes a simulator. String and integer properties are read and written
 * through switches keyed by the PROP_ constants. Unknown keys read back as null or -1, and the
 * setters ignore them. getDevice prefers the GATT handle's device, and close releases only that
 * GATT handle.
 */
package uie.multiaccess.input;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.net.nsd.NsdServiceInfo;

/**
 * Attributes of a remote device.<br>
 * <p>
 * One may get an instance of this class by any of the following methods.
 * <p>
 * - an instance passed in the callback onInputDeviceDiscovered when UMAHIDManager discovered a remote device.<br>
 * - an instance passed in the callback onInputDeviceConnected when the HID manager has successfully connected to a remote device.<br>
 * <p>
 */
public final class UMAInputDevice {

    /**
     * The constructors and setGatt set the type field to one of these codes.
     */
    public static final int TYPE_SIMULATOR = 0;
    public static final int TYPE_ROTARY_SWITCH = 1;
    public static final int TYPE_STEERING_SWITCH = 2;
    public static final int TYPE_TOUCH_DIGITIZER = 10;

	/**
	 * A string indicates ASCII text due to the restrictions of the
	 * BLE communication.
	 */
	public static final int PROP_MANUFACTURER_NAME = 1;

    /**
     * A string indicates ASCII text due to the restrictions of the
     * BLE communication.
     */
	public static final int PROP_MODEL_NUMBER = 2;

    /**
     * A string indicates ASCII text due to the restrictions of the
     * BLE communication.
     */
	public static final int PROP_SERIAL_NUMBER = 3;

    /**
     * A string indicates ASCII text due to the restrictions of the
     * BLE communication.
     */
	public static final int PROP_HARDWARE_REVISION = 4;

    /**
     * A string indicates ASCII text due to the restrictions of the
     * BLE communication.
     */
	public static final int PROP_SOFTWARE_REVISION = 5;

    /**
     * A string indicates ASCII text due to the restrictions of the
     * BLE communication.
     */
	public static final int PROP_DEVICE_NAME = 11;

    /**
     * Bluetooth device appearance as defined by Bluetooth SIG
     */
	public static final int PROP_APPEARANCE = 12;

    /**
     * Battery level.
     * This integer value indicates the charge of a battery as a percentage
     * of full capacity.
     */
	public static final int PROP_BATTERY_LEVEL = 21;
	
	/**
	 * Set by the constructor. It changes afterwards only through setGatt, which always makes it
	 * TYPE_ROTARY_SWITCH.
	 */
	private int type;
	
	private BluetoothDevice bluetoothDevice;
	
	private NsdServiceInfo serviceInfo;
	
	/**
	 * close sets this to null, after which getDevice falls back to bluetoothDevice.
	 */
	private BluetoothGatt gatt;
	
	private String deviceName;
	
	// 1 - 5, ascii
	private String manufacturerName;
	private String modelNumber;
	private String serialNumber;
	private String hardwareRevision;
	private String softwareRevision;
	
	/**
	 * Both start at 0. getIntProperty therefore returns 0, not -1, for PROP_APPEARANCE or
	 * PROP_BATTERY_LEVEL until a value has been set.
	 */
	private int batteryLevel;
	private int appearance;

    /**
     * Creates a {@link UMAInputDevice} for rotary or steering switch type
     * of input devices.
     * <p>
     * @param gatt Bluetooth GATT
     * <p>
     */
	public UMAInputDevice(BluetoothGatt gatt) {
		// The check runs before any field is assigned, so a rejected call leaves no partly built
		// object.
		if (gatt == null) {
			throw new IllegalArgumentException("gatt must not be null");
		}
		this.gatt = gatt;
		this.type = TYPE_ROTARY_SWITCH;
	}
	
	/**
	 * @hide
	 */
	public UMAInputDevice() {
		// A simulator has no handles: getDevice, getGatt and getServiceInfo all return null, and
		// every string property is null.
		this.type = TYPE_SIMULATOR;
	}

    /**
     * Creates a {@link UMAInputDevice} for multi-touch type of input device.
     * <p>
     * @param device Bluetooth remote device which represents the device.
     * <p>
     */
	public UMAInputDevice(BluetoothDevice device) {
		if (device == null) {
			throw new IllegalArgumentException("device must not be null");
		}
		this.type = TYPE_TOUCH_DIGITIZER;
		this.bluetoothDevice = device;
		// The name is copied once here. Later name changes are visible only through
		// setStringProperty(PROP_DEVICE_NAME, ...).
		this.deviceName = bluetoothDevice.getName();
	}

    /**
     * Creates a {@link UMAInputDevice} for multi-touch type of input device.
     * <p>
     * @param serviceInfo Network Device Discovery device info.
     * <p>
     */
	public UMAInputDevice(NsdServiceInfo serviceInfo) {
		if (serviceInfo == null) {
			throw new IllegalArgumentException("serviceInfo must not be null");
		}
		this.type = TYPE_TOUCH_DIGITIZER;
		this.serviceInfo = serviceInfo;
		// For a network-discovered device, the service name stands in as the device name.
		this.deviceName = serviceInfo.getServiceName();
	}

    /**
     * Close the connection with device.
     * Once the connection is closed, it no longer receives events
     * from the device.
     * To reconnect to the device, user must use UMAHIDManager#connectToHIDDevice
     * method to initiate a new connecting process.<br>
     * Use this method to close the remote device before your
     * application closes itself or the remote device is being
     * unpaired.<br>
     * <p>
     */
    public void close() {
        // Only a GATT connection is released. A second call does nothing, because the field has
        // been set to null. Touch-digitizer and simulator devices are unaffected.
        if (this.gatt != null) {
            this.gatt.close();
            this.gatt = null;
        }
    }

    /**
     * Gets the property of the device.
     * These are the mostly used properties. Use this method to retrieve
     * information about the device
     * <p>
     * @param property {@link #PROP_MANUFACTURER_NAME} or
     * {@link #PROP_MODEL_NUMBER}/{@link #PROP_SERIAL_NUMBER}/{@link #PROP_HARDWARE_REVISION}
     * <p>
     * @return the string property value.
     * <p>
     */
	public String getStringProperty(int property)
	{
		// Keys outside the string set return null. For example,
		// getStringProperty(PROP_BATTERY_LEVEL) gives null.
		String propertyValue = null;
		
		switch (property) {
		case PROP_MANUFACTURER_NAME:
			propertyValue = this.manufacturerName;
			break;
		case PROP_MODEL_NUMBER:
			propertyValue = this.modelNumber;
			break;
		case PROP_SERIAL_NUMBER:
			propertyValue = this.serialNumber;
			break;
		case PROP_HARDWARE_REVISION:
			propertyValue = this.hardwareRevision;
			break;
		case PROP_SOFTWARE_REVISION:
			propertyValue =  this.softwareRevision;
			break;
		case PROP_DEVICE_NAME:
			propertyValue = this.deviceName;
			break;
		}
		
		return propertyValue;
	}

    /**
     * Gets the integer property of the device.
     * <p>
     * @param property {@link #PROP_APPEARANCE} or {@link #PROP_BATTERY_LEVEL}
     * <p>
     * @return the integer property value.
     * <p>
     */
	public int getIntProperty(int property)
	{
		// Keys outside the integer set return -1. For example, getIntProperty(PROP_DEVICE_NAME)
		// gives -1.
		int propertyValue = -1;
		
		switch(property)
		{
			case PROP_APPEARANCE:
				propertyValue = this.appearance;
				break;
			case PROP_BATTERY_LEVEL:
				propertyValue = this.batteryLevel;
				break;
		}
		
		return propertyValue;
	}
	
	/**
	 * @hide
	 */
	public BluetoothDevice getDevice()
	{
		// The GATT handle's device wins when present. A device built from a GATT handle has no
		// bluetoothDevice of its own, so it returns null after close.
		if (this.gatt != null) {
			return this.gatt.getDevice();
		}
		return this.bluetoothDevice;
	}
	
	/**
	 * @hide
	 */
	public NsdServiceInfo getServiceInfo()
	{
		return this.serviceInfo;
	}
	
	/**
	 * @hide
	 */
	public BluetoothGatt getGatt() {
		return this.gatt;
	}

	/**
	 * @hide
	 */
	public void setGatt(BluetoothGatt gatt) {
		// Unlike the constructor, this accepts null, and it retypes the device as a rotary switch
		// even if it was a touch digitizer.
		this.gatt = gatt;
		this.type = TYPE_ROTARY_SWITCH;
	}

	/**
	 * @hide
	 */
	public int getType() {
		return this.type;
	}
	
	/**
	 * @hide
	 */
	public void setStringProperty(int property, String propertyValue)
	{
		// Unknown keys are ignored without any error. The switch cases must stay in step with
		// getStringProperty so that stored values can be read back.
		switch (property) {
		case PROP_MANUFACTURER_NAME:
			this.manufacturerName = propertyValue;
			break;
		case PROP_MODEL_NUMBER:
			this.modelNumber = propertyValue;
			break;
		case PROP_SERIAL_NUMBER:
			this.serialNumber = propertyValue;
			break;
		case PROP_HARDWARE_REVISION:
			this.hardwareRevision = propertyValue;
			break;
		case PROP_SOFTWARE_REVISION:
			this.softwareRevision = propertyValue;
			break;
		case PROP_DEVICE_NAME:
			this.deviceName = propertyValue;
			break;
		}
	}
	
	/**
	 * @hide
	 */
	public void setIntProperty(int property, int value)
	{
		// Same key set as getIntProperty; any other key is ignored.
		switch (property) {
		case PROP_APPEARANCE:
			this.appearance = value;
			break;
		case PROP_BATTERY_LEVEL:
			this.batteryLevel = value;
			break;
		}
	}
}
