/*
 * Static helpers that copy configuration values into fresh maps, so callers can change the result
 * without touching the configuration or the input map.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Joins a configuration's values with the platform level they apply to.
 */
public final class VersionUtils {
    private VersionUtils() {
    }

    /** The configuration's values (empty for none). */
    public static Map unwrap(RemoteConfig2 config) {
        return config == null ? new HashMap() : new HashMap(config.asMap());
    }

    /** The values with the platform level under "sdkLevel". */
    public static Map wrap(Map values, int sdkLevel) {
        Map wrapped = new HashMap(values);
        // An existing "sdkLevel" entry in values is overwritten.
        wrapped.put("sdkLevel", sdkLevel);
        return wrapped;
    }
}
