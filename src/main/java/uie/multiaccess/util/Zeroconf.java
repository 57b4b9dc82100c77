/*
 * Abstract base for announcing services by type, name, port and TXT records. Both create and
 * startMulticast go to MdnsAdvertiser, so callers never name the implementation.
 */
package uie.multiaccess.util;

import android.content.Context;

import java.util.Map;

/**
 * Always creates the mDNS implementation.
 */
public abstract class Zeroconf {
    public static Zeroconf create(Context context) {
        return new MdnsAdvertiser(context);
    }


    /**
     * txt maps each TXT record key to its raw value bytes.
     */
    public abstract void register(String type, String name, int port, Map<String, byte[]> txt);

    public abstract void unregister(String type, String name, int port);

    public abstract void unregisterAll();

    /**
     * The key joins name, type and port, e.g. "tv", "_x._tcp", 80 gives "tv__x._tcp_80".
     */
    protected String serviceKey(String type, String name, int port) {
        // Name comes first, even though type is the first parameter.
        return new StringBuilder(name).append('_').append(type).append('_').append(port).toString();
    }

    public static void startMulticast() {
        MdnsAdvertiser.joinGroupAsync();
    }
}
