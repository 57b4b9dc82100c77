/*
 * Supplies a device's flag bits; DeviceQuirks looks providers up by manufacturer and by model.
 */
package uie.multiaccess.util;

abstract class DeviceFlagProvider {
    public abstract long getFlag();
}
