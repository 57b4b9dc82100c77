/*
 * Holds the latest vehicle and head-unit values, such as GPS, mileage, speed, driving restriction,
 * gear, night mode and versions, in one process-wide instance. Package-private setters store a
 * value and then notify each registered PropertyChangeListener with the matching SystemDataType.
 * Getters return the stored value, which is null until set. Listeners are held weakly through
 * ListenerRef, so a collected listener drops out at the next notification. readLastMileData
 * separately decrypts a file in the public Downloads folder with a key derived from the given
 * string and returns its JSON, or null.
 */
package uie.multiaccess.app;

import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import uie.multiaccess.util.AppLog;

public class UMAOBSystemData {

    /**
     * Created eagerly at class load; both static accessors return this same object.
     */
    private static UMAOBSystemData INSTANCE = new UMAOBSystemData();
    /**
     * Weak entries whose equality compares referents, so contains and indexOf work with a freshly
     * wrapped listener.
     */
    private ArrayList<ListenerRef> listeners = new ArrayList<>();

    public static UMAOBSystemData getOBSystemDataInstance() {
        return INSTANCE;
    }

    public static UMAOBSystemData getInstance() {
        return INSTANCE;
    }

    private UMAOBSystemData() {
    }

    /**
     * Boxed so that a value never received stays null rather than zero.
     */
    private Double gpsLatitude;
    private Double gpsLongitude;
    private Double gpsDirection;
    private Double gpsSpeed;
    private Double gpsAccuracy;
    /**
     * A Long once setGpsData has parsed it.
     */
    private Number gpsUpdatedTime;
    private String eCode;
    private String totalMileage;
    private Number vehicleSpeed;
    /**
     * Raw GPS strings as last received: one element from parseGpsString, or one per array entry
     * from setGpsData.
     */
    private String[] rawGpsData;
    private String deviceType;
    private String remoteDevice;
    private UMAProjectorService.DrivingRestrictionLevel drivingRestriction;
    private UMAProjectorService.PRNDL prndl;
    private Boolean nightMode;
    private String bluetoothAddress;
    private String huAppVersion;
    private String appMessageVersion;

    /**
     * Ordinals are positions in the array read by setGpsData, from 0 for latitude to 5 for the
     * update time.
     */
    private enum GpsField {
        GPS_LATITUDE,
        GPS_LONGITUDE,
        GPS_DIRECTION,
        GPS_SPEED,
        GPS_ACCURACY,
        GPS_UPDATEDTIME
    }

    public Double getGpsLatitude() { return gpsLatitude; }
    public Double getGpsLongitude() {
        return gpsLongitude;
    }
    public Double getGpsDirection() {
        return gpsDirection;
    }
    public Double getGpsSpeed() {
        return gpsSpeed;
    }
    public Double getGpsAccuracy() {
        return gpsAccuracy;
    }
    public Number getGpsUpdatedTime() {
        return gpsUpdatedTime;
    }
    public String[] getRawGpsData() {
        return rawGpsData;
    }
    public String getECode() {
        return eCode;
    }
    public String getTotalMileage() {
        return totalMileage;
    }
    /**
     * Converted from the stored Number on each call; null stays null.
     */
    public Double getVehicleSpeed() {
        return vehicleSpeed != null ? vehicleSpeed.doubleValue() : null;
    }
    public String getDeviceType() {
        return deviceType;
    }
    public String getmRemoteDevice() { return remoteDevice; }
    public UMAProjectorService.DrivingRestrictionLevel getDrivingRestriction() { return drivingRestriction; }
    public Boolean getNightMode() { return nightMode; }
    public UMAProjectorService.PRNDL getPrndl() { return prndl; }
    public String getBluetoothAddress() { return bluetoothAddress; }
    public String getHUAppVersion() { return huAppVersion; }
    public String getAppMessageVersion() { return  appMessageVersion; }

    public interface PropertyChangeListener {
        void onPropertyChanged(SystemDataType dataType);
    }

    /**
     * fromCode is the inverse of getCode and returns null for any unlisted code, such as 4104.
     */
    public enum SystemDataType {
        GPS(4097),
        E_CODE(4098),
        TOTAL_MILEAGE(4099),
        VEHICLE_SPEED(4100),
        DRIVING_RESTRICTION(4101),
        PRNDL(4102),
        NIGHT_MODE(4103),
        BLUETOOTH_DEVICE_ADDRESS(4105),
        HU_APP_VERSION(4106),
        APP_MESSAGE_VERSION(4107)
        ;

        private int code;
        SystemDataType(int i) {
            code = i;
        }
        int getCode() { return code; }
        static SystemDataType fromCode(int code) {
            switch (code) {
                case 4097: return GPS;
                case 4098: return E_CODE;
                case 4099: return TOTAL_MILEAGE;
                case 4100: return VEHICLE_SPEED;
                case 4101: return DRIVING_RESTRICTION;
                case 4102: return PRNDL;
                case 4103: return NIGHT_MODE;
                case 4105: return BLUETOOTH_DEVICE_ADDRESS;
                case 4106: return HU_APP_VERSION;
                case 4107: return APP_MESSAGE_VERSION;
                default: return null;
            }
        }
    }

    /**
     * Registering the same listener twice is a no-op because ListenerRef equality compares
     * referents.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        ListenerRef newListener = new ListenerRef(listener);
        if (!listeners.contains(newListener)) {
            listeners.add(newListener);
        }
    }

    /**
     * Removes only the first match; a listener that was never registered is ignored.
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        ListenerRef newListener = new ListenerRef(listener);
        int index = listeners.indexOf(newListener);
        if (index >= 0) {
            listeners.remove(index);
        }
    }

    /**
     * Expects one version byte equal to 0x10, then a 64-byte salt, then AES/CBC/PKCS5 ciphertext
     * keyed by PBKDF2WithHmacSHA1 over key and the salt. A missing or empty file, another version,
     * short data, a wrong key or bad JSON all log and return null.
     */
    @Nullable
    public JSONObject readLastMileData(@NonNull String key) {
        JSONObject json = null;
        byte[] writeBuf = null;

        // get data from downloads dir
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        FileInputStream fis = null;
        try {
            File userDir = new File( Environment.getExternalStoragePublicDirectory(  Environment.DIRECTORY_DOWNLOADS ), "com.toyota.capp" );
            File file = new File( userDir, "lastmile.bin" );
            // When the file is absent, this constructor throws and the outer catch returns null.
            fis = new FileInputStream(file);
            try {
                int len;
                byte[] buf = new byte[2048];
                while ((len = fis.read(buf)) != -1) {
                    os.write(buf, 0, len);
                }

                // all read done, close the stream
                fis.close();
            } catch (FileNotFoundException ex) {
                AppLog.info("Last mile data not found");
                return json;
            } catch (IOException ex) {
                AppLog.warnException(ex);
                return json;
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ex) {
                        // ignore
                    }
                }
            }
        } catch (FileNotFoundException ex) {
            AppLog.info("Last mile data not found");
            return json;
        }

        writeBuf = os.toByteArray();
        if (writeBuf.length == 0) {
            AppLog.warn("stored last mile date is corrupted");
            return json;
        }

        // decrypt
        try {
            // first byte is version
            int lastMileDataOffset = 0;
            if (writeBuf[0] == 0x10) {
                lastMileDataOffset += 1;
            } else {
                AppLog.warn("unknown last mile data version: 0x%x", (int) writeBuf[0]);
                return json;
            }

            // next 64 bytes are salt
            int saltSize = 64;
            // A 65-byte file passes this check but leaves no ciphertext; doFinal then throws, and
            // the generic catch returns null.
            if (writeBuf.length < 1 + saltSize) {
                AppLog.warn("stored data is malformed");
                return json;
            }
            byte[] salt = Arrays.copyOfRange(writeBuf, lastMileDataOffset, lastMileDataOffset + saltSize);
            lastMileDataOffset += saltSize;

            // Derive the key, given password and salt.
            SecretKeyFactory factory = SecretKeyFactory.getInstance( "PBKDF2WithHmacSHA1" );
            // 1000 iterations and a key of 32 * 8 = 256 bits.
            PBEKeySpec spec = new PBEKeySpec( key.toCharArray(), salt, 1000, 32 * 8 );
            SecretKey tmp = factory.generateSecret( spec );
            SecretKey secret = new SecretKeySpec(tmp.getEncoded(), "AES");

            // Decrypt the rest of the data with AES
            IvParameterSpec ivSpec = new IvParameterSpec(IV_BYTES);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secret, ivSpec);

            // Example: a file of 1 + 64 + 48 bytes gives offset 65 and 48 ciphertext bytes.
            int encryptedDataSize = writeBuf.length - lastMileDataOffset;
            byte[] decryptedData = cipher.doFinal( writeBuf, lastMileDataOffset, encryptedDataSize );

            // finally, parse JSON data
            json = new JSONObject( new String( decryptedData, "UTF-8" ) );
        } catch (Exception ex) {
            AppLog.warnException(ex);
        }

        return json;
    }

    void setTotalMileage(String m) {
        totalMileage = m;
        notifyListeners(SystemDataType.TOTAL_MILEAGE);
    }
    void setVehicleSpeed(Number v) {
        vehicleSpeed = v;
        notifyListeners(SystemDataType.VEHICLE_SPEED);
    }
    void setECode(String s) {
        eCode = s;
        notifyListeners(SystemDataType.E_CODE);
    }
    void setBluetoothAddress(String address) {
        bluetoothAddress = address;
        notifyListeners(SystemDataType.BLUETOOTH_DEVICE_ADDRESS);
    }
    /**
     * Splits at the first comma only, so "35.1,139.7,x" leaves "139.7,x" as longitude, which fails
     * to parse and nulls both values without notifying. With no comma, or a leading comma, the
     * coordinates are left as they were and no notification is sent.
     */
    void parseGpsString(String gpsString) {
        // Replaced before validation, so it keeps even rejected input.
        rawGpsData = new String[1];
        rawGpsData[0] = gpsString;
        if (gpsString.indexOf(',') > 0) {
            String[] data = gpsString.split(",", 2);
            try {
                gpsLatitude = Double.parseDouble(data[0]);
                gpsLongitude = Double.parseDouble(data[1]);

                notifyListeners(SystemDataType.GPS);
            } catch (NumberFormatException ex) {
                gpsLatitude = gpsLongitude = null;
            }
        }
    }
    /**
     * Each element is read as a string and stored by its index as GpsField orders them. Elements
     * past index 5 stay only in rawGpsData, and a shorter array leaves the missing fields at their
     * earlier values. Any unparsable number nulls all six fields and skips the notification.
     */
    public void setGpsData(JsonArray gpsData) {

        rawGpsData = new String[gpsData.size()];
        try {
            for (int i = 0; i < gpsData.size(); i++) {
                rawGpsData[i] = gpsData.get(i).getAsString();
            }

            for (int i = 0; i < rawGpsData.length; i++) {
                if (GpsField.GPS_LATITUDE.ordinal() == i) {
                    gpsLatitude = Double.parseDouble(rawGpsData[i]);
                } else if (GpsField.GPS_LONGITUDE.ordinal() == i) {
                    gpsLongitude = Double.parseDouble(rawGpsData[i]);
                } else if (GpsField.GPS_DIRECTION.ordinal() == i) {
                    gpsDirection = Double.parseDouble(rawGpsData[i]);
                } else if (GpsField.GPS_SPEED.ordinal() == i) {
                    gpsSpeed = Double.parseDouble(rawGpsData[i]);
                } else if (GpsField.GPS_ACCURACY.ordinal() == i) {
                    gpsAccuracy = Double.parseDouble(rawGpsData[i]);
                } else if (GpsField.GPS_UPDATEDTIME.ordinal() == i) {
                    gpsUpdatedTime = Long.parseLong(rawGpsData[i]);
                }
            }
            notifyListeners(SystemDataType.GPS);
        } catch (NumberFormatException e) {
            gpsLatitude = gpsLongitude = gpsDirection = gpsSpeed = gpsAccuracy = null;
            gpsUpdatedTime = null;
        }
    }

    /**
     * These two setters store without notifying; no SystemDataType exists for either.
     */
    void setDeviceType(String dt) { deviceType = dt; }

    void setRemoteDevice(String rDevice) {
        remoteDevice = rDevice;
    }

    void setDrivingRestriction(UMAProjectorService.DrivingRestrictionLevel drl) {
        drivingRestriction = drl;
        notifyListeners(SystemDataType.DRIVING_RESTRICTION);
    }

    void setPrndl(UMAProjectorService.PRNDL p) {
        prndl = p;
        notifyListeners(SystemDataType.PRNDL);
    }

    void setNightMode(Boolean n) {
        nightMode = n;
        notifyListeners(SystemDataType.NIGHT_MODE);
    }

    void setHuAppVersion(String version) {
        huAppVersion = version;
        notifyListeners(SystemDataType.HU_APP_VERSION);
    }

    void setAppMessageVersion(String version) {
        appMessageVersion = version;
        notifyListeners(SystemDataType.APP_MESSAGE_VERSION);
    }

    /**
     * Iterates over a copy, so a callback may register or remove listeners without disturbing the
     * loop. Entries whose referent was collected are gathered and dropped afterwards.
     */
    private void notifyListeners(SystemDataType type) {
        ArrayList<ListenerRef> discardedInstances = new ArrayList<>();
        ArrayList<ListenerRef> snapshot = new ArrayList<>(listeners);
        for (int i = 0; i < snapshot.size(); i++) {
            PropertyChangeListener listener = snapshot.get(i).get();
            if (listener != null) {
                listener.onPropertyChanged(type);
            } else {
                discardedInstances.add(snapshot.get(i));
            }
        }
        // remove the cleared references themselves, not by index
        listeners.removeAll(discardedInstances);
    }

    /**
     * Constant 16-byte IV, one AES block, used for every decryption in readLastMileData.
     */
    private static final byte[] IV_BYTES = new byte[]{
            (byte)0x8e, (byte)0xba, 0x04, (byte)0x83, (byte)0xfc, 0x7e, 0x1d, 0x6c,
            (byte)0x96, (byte)0xd5, (byte)0xac, 0x66, 0x70, (byte)0xe0, 0x43, 0x5f
    };

    /**
     * Against a listener or another live ListenerRef, equality delegates to the listener's equals;
     * once cleared, both equals and hashCode fall back to identity, so the hash changes when the
     * referent is collected.
     */
    private static class ListenerRef extends WeakReference<PropertyChangeListener> {
        public ListenerRef(PropertyChangeListener instance) {
            super(instance);
        }

        @Override
        public boolean equals(Object o) {
            if (get() != null && o instanceof PropertyChangeListener) {
                return get().equals(o);
            } else if (get() != null && o instanceof ListenerRef && ((ListenerRef)o).get() != null) {
                return get().equals(((ListenerRef) o).get());
            } else {
                return super.equals(o);
            }
        }

        @Override
        public int hashCode() {
            return get() != null ? get().hashCode() : super.hashCode();
        }
    }
}
