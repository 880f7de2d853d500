/*
 * Sets out the contract for the session handle: device properties for filters, the live
 * connection, the session flags and a per-device snapshot scale. build() assembles the device JSON
 * and uses whichever request state was set just before it is called.
 */
package unnamed;

import java.util.Map;

import org.json.JSONObject;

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

    /** How much smaller than the screen snapshots are drawn on this device (1 = full size). */
    int getPainterConfig();

    /** The snapshot request of the event whose device payload is built next. */
    void setRequestState(RequestState requestState);

    /** The device payload of an event: the device's properties, connection and snapshot scale. */
    JSONObject build();
}
