/*
 * Holds the session's encoder and the current configuration values. On each configuration it
 * replaces the values with VersionUtils' wrap of the new configuration and the sdkLevel taken from
 * the values being replaced.
 */
package unnamed;

import java.util.Collection;
import java.util.Map;

/**
 * The device's side of the configuration: the values in force with the platform level, updated
 * with each configuration; the session's encoder goes with them.
 */
public class DeviceInfo implements ActivityLifecycleListener {
    public final DataEncoder encoder;
    public volatile Map values;

    public DeviceInfo(DataEncoder encoder, Map values) {
        this.encoder = encoder;
        this.values = values;
    }

    @Override
    public void onConfig(RemoteConfig2 config) {
        // sdkLevel in the old values must be an Integer or null, because any other type makes this
        // cast throw ClassCastException.
        values = VersionUtils.wrap(VersionUtils.unwrap(config), (Integer) values.get("sdkLevel"));
    }

    @Override
    public Collection getConfigTypes() {
        return RemoteConfig2.DEFAULT_KEYS;
    }
}
