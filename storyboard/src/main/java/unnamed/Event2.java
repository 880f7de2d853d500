package unnamed;

import java.util.Map;

/**
 * The device and session state that the agent shares (service 13).
 */
public interface Event2 {
    /** Properties of the device by name (os version, model ...), as device filters match them. */
    Map getDeviceProperties();
}
