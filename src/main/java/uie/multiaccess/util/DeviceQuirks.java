/*
 * Computes a device flag bit set once, when the class is first loaded, from Build.MANUFACTURER and
 * Build.MODEL. Callers then test bits of it with hasFlag.
 */
package uie.multiaccess.util;

import android.os.Build;

import java.util.HashMap;

public final class DeviceQuirks {
	private static long flags = 0;

	static {
	    hack();
	}

	private static void hack() {
	    AppLog.debug("Build.VERSION.CODENAME = " + Build.VERSION.CODENAME);
	    AppLog.debug("Build.VERSION.RELEASE = " + Build.VERSION.RELEASE);
	    AppLog.debug("Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
	    AppLog.debug("Build.DEVICE = " + Build.DEVICE);
	    AppLog.debug("Build.DISPLAY = " + Build.DISPLAY);
	    AppLog.debug("Build.MODEL = " + Build.MODEL);
	    AppLog.debug("Build.MANUFACTURER = " + Build.MANUFACTURER);

	    HashMap<String, DeviceFlagProvider> models = new HashMap<String, DeviceFlagProvider>();
	    HashMap<String, DeviceFlagProvider> manufacturers = new HashMap<String, DeviceFlagProvider>();

	    manufacturers.put("samsung", new DeviceFlagProvider() {
	            @Override
	            public long getFlag() {
	                // Samsung devices below SDK 19 get 3 (bits of value 1 and 2); later ones get
	                // only the bit of value 1.
	                return Build.VERSION.SDK_INT < 19 ? 3L : 1L;
	            }
	        });

	    flags = 0;
	    DeviceFlagProvider flagProvider = manufacturers.get(Build.MANUFACTURER);
	    if (flagProvider != null) {
	        flags = flagProvider.getFlag();
	    }
	    // The model lookup runs second, so a model match replaces any manufacturer flags; keys
	    // must equal the Build strings exactly.
	    flagProvider = models.get(Build.MODEL);
	    if (flagProvider != null) {
	        flags = flagProvider.getFlag();
	    }

	    AppLog.debug("DeviceProperty: " + flags);
	}

    public static boolean hasFlag(long flag) {
        // True if any bit of flag is set: with flags 3, hasFlag(2) is true; with flags 1, it is
        // false.
        return (flags & flag) != 0;
    }
}
