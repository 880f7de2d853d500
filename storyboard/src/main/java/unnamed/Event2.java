package unnamed;

import java.util.Map;

/**
 * The device and session state that the agent shares (service 13).
 */
public interface Event2 {
    /** Properties of the device by name (os version, model ...), as device filters match them. */
    Map getDeviceProperties();

    /** The device's current connection. */
    ConnectivityUtils.ConnectionState getConnectionType();

    /** Whether snapshots are taken in this session (the configuration's takeSnapshot). */
    void setTakeSnapshot(boolean takeSnapshot);

    /** Marks the session active. */
    void setActive(boolean active);

    boolean isActive();
}
