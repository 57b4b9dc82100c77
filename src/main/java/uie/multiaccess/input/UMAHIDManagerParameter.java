/*
 * Holds the settings a HID manager reads and lets them travel between Android components as a
 * Parcelable. The settings are a BLE connection mode, a reconnect timeout, a discovery interval
 * and scan time, and optional MAC-address and device-name filters. The setters store values
 * without checking them. writeToParcel and the private Parcel constructor are a matched pair: they
 * must handle the same fields in the same order, or every field after the first mismatch is read
 * into the wrong slot.
 */
package uie.multiaccess.input;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parameters for MultiAccess UMAHIDManager.
 * This class gathers all the customizable parameters that HID manager needs, such
 * as connection mode.
 * <p>
 *
 * @see #UMAHIDManagerParameter()
 * <p>
 */
public class UMAHIDManagerParameter implements Parcelable
{
	/**
	 * Meant to hold BLE_MANUAL_CONNECTION or BLE_AUTO_CONNECTION from UMAHIDConstants. A new
	 * instance holds 0, which is neither.
	 */
	private int leConnectionMode;
	/**
	 * In milliseconds, like the two fields that follow. All three start at 0 until a setter is
	 * called.
	 */
	private long autoConnectionTimeout;
	private long discoveryInterval;
    private long discoveryTime;
	/**
	 * Both filter strings stay null until set. Parcel.writeString and readString carry null
	 * across, so an unset filter stays unset after parceling.
	 */
	private String hidDeviceMACAddress;
	private String discoveringDeviceName;

    /**
     * Bluetooth LE connection mode. Currently {@code BLE_AUTO_CONNECTION}
     * and {@code BLE_MANUAL_CONNECTION} are supported.
     * <p>
     * @return the Bluetooth LE connection mode.
     * <p>
     */
	public int getLeConnectionMode() {
		return leConnectionMode;
	}

    /**
     * Sets Bluetooth LE connection mode. Currently {@code BLE_AUTO_CONNECTION}
     * and {@code BLE_MANUAL_CONNECTION} are supported.
     * <p>
     * @param connectionMode Bluetooth LE connection mode
     * <p>
     */
	public void setLeConnectionMode(int connectionMode) {
		// Any int is accepted, so an out-of-range mode passes through unchanged to whatever reads
		// it.
		this.leConnectionMode = connectionMode;
	}

    /**
     * Timeout interval when try rapidly reconnecting to HID device.
     * UMAHIDManager tries to connect to HID device after it disconnected
     * to the HID device for a short interval specified by this parameter.
     * <p>
     * @return the auto-connection timeout in milliseconds.
     * <p>
     */
	public long getAutoConnectionTimeout() {
		return autoConnectionTimeout;
	}

    /**
     * Sets timeout interval when try rapidly reconnecting to HID device.
     * UMAHIDManager tries to connect to HID device after it disconnected
     * to the HID device for a short interval specified by this parameter.
     * <p>
     * @param autoConnTimeout The auto-connection timeout interval in
     * milliseconds.
     * <p>
     */
	public void setAutoConnectionTimeout(long autoConnTimeout) {
		this.autoConnectionTimeout = autoConnTimeout;
	}

    /**
     * Get the time between each discovery when the device discovery process
     * has not discovered the HID device.
     * <p>
     * @return the interval between each discovery in milliseconds.
     * <p>
     */
	public long getDiscoveryInterval() {
		return discoveryInterval;
	}

    /**
     * Set the time between each discovery when the device discovery process
     * has not discovered the HID device. If the discovery process hasn't
     * found any HID devices after this period of time, it will stop
     * temporarily and restart after {@code discoveryInterval} milliseconds.
     * <p>
     * @param discoveryInterval The time between each discovery in milliseconds.
     * <p>
     */
	public void setDiscoveryInterval(long discoveryInterval) {
		// Together with discoveryTime this sets the scan cycle: scan for discoveryTime ms, then
		// pause for discoveryInterval ms before scanning again.
		this.discoveryInterval = discoveryInterval;
	}
    
    /**
	 * Get the period of scanning time for discovering devices.
	 * Discovery process ends after every time discoveryTime.
	 * <p>
	 * @return the time for scanning to discover devices.
	 * <p>
	 */
	public long getDiscoveryTime() {
		return discoveryTime;
	}
    
    /**
     * Set the period of scanning time for discovering devices.
     * Discovery process ends after every time discoveryTime.
     * <p>
     * @param discoveryTime The scanning time for discovering devices in milliseconds.
     * <p>
     */
	public void setDiscoveryTime(long discoveryTime) {
		this.discoveryTime = discoveryTime;
	}
	
    /**
     * Get the MAC address of the HID device. Only device with this MAC
     * address can be connect to.
     * <p>
     * @return MAC address of the only HID device that UMAHIDManager
     * allowed to communicate with.
     * <p>
     */
	public String getHIDDeviceMACAddress() {
		return hidDeviceMACAddress;
	}

    /**
     * Set the MAC address of the HID device. Only device with this MAC
     * address can be connect to. Other devices will be ignored during
     * BLE scanning process.
     * <p>
     * @param address The MAC address of specified HID device for UMAHIDManager
     * to communicate with.
     * <p>
     */
	public void setHIDDeviceMACAddress(String address) {
		this.hidDeviceMACAddress = address;
	}

    /**
     * Get the name of the discovering HID device. Only device with this name
     * will be listed in the discovery callback.
     * <p>
     * @return name of the only HID device that UMAHIDManager will discovered.
     * <p>
     */
	public String getDiscoveringDeviceName() {
		return discoveringDeviceName;
	}

    /**
     * Set the name of the discovering HID device. Only device with this name
     * will be listed in the discovery callback. Other devices will be ignored
     * during BLE scanning process.
     * <p>
     * @param discoveringDevice The name of specified HID device to be discoverd by UMAHIDManager.
     * <p>
     */
	public void setDiscoveringDeviceName(String discoveringDevice) {
		this.discoveringDeviceName = discoveringDevice;
	}

    @Override
    public int describeContents() {
        // No file descriptors are written into the parcel, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel tag, int flags) {
        // Wire order is int, long, long, long, String, String. The private constructor below must
        // read in exactly this sequence. A new field must be added at the same position in both
        // places.
        tag.writeInt(this.leConnectionMode);
        tag.writeLong(this.autoConnectionTimeout);
        tag.writeLong(this.discoveryInterval);
        tag.writeLong(this.discoveryTime);
        tag.writeString(this.hidDeviceMACAddress);
        tag.writeString(this.discoveringDeviceName);
    }

    /**
     * The Parcelable contract requires a public static field with this exact name. Android finds
     * it by reflection to rebuild instances and arrays.
     */
    public static final Parcelable.Creator<UMAHIDManagerParameter> CREATOR
            = new Parcelable.Creator<UMAHIDManagerParameter>() {

        public UMAHIDManagerParameter createFromParcel(Parcel in) {
            return new UMAHIDManagerParameter(in);
        }

        public UMAHIDManagerParameter[] newArray(int size) {
            return new UMAHIDManagerParameter[size];
        }
    };

    /**
     * Leaves every field at its Java default: mode 0, times 0, strings null.
     */
    public UMAHIDManagerParameter() {
    }

    /**
     * Mirrors writeToParcel field for field. For example, reading the timeout before the mode
     * would put the mode's int bits into the long slot and shift every later read.
     */
    private UMAHIDManagerParameter(Parcel tag) {
        this.leConnectionMode = tag.readInt();
        this.autoConnectionTimeout = tag.readLong();
        this.discoveryInterval = tag.readLong();
        this.discoveryTime = tag.readLong();
        this.hidDeviceMACAddress = tag.readString();
        this.discoveringDeviceName = tag.readString();
    }
}
