/*
 * Holds the app's version as one display string plus separate major, minor and build integers.
 */
package uie.multiaccess;

public class Version {
    /**
     * Fixed literal, not built from the integer constants below.
     */
    public static final String VERSION = "2.1.65.2393(VIP-LIBAND6-38)";
    public static final int VERSION_BUILD = 0;
    public static final int VERSION_MAJOR = 2;
    public static final int VERSION_MINOR = 1;
}
