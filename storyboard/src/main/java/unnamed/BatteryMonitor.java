package unnamed;

/**
 * The device's battery (service 23).
 */
public interface BatteryMonitor {
    /** The charge in percent, or null when it can't be read. */
    Float getBatteryLevel();
}
