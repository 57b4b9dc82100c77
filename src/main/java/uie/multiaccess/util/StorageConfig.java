/*
 * Holds a process-wide storage path: /sdcard/uma until setStoragePath replaces it.
 */
package uie.multiaccess.util;

public final class StorageConfig {
    private static String storagePath = "/sdcard/uma";

    public static void setStoragePath(String path) {
        storagePath = path;
    }
}
