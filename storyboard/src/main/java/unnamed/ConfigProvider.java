/*
 * Holds one shared configuration built eagerly from an immutable empty map, so every caller of
 * emptyConfig gets the same instance and any put on it throws.
 */
package unnamed;

import java.util.Collections;

/**
 * Gives the configuration that holds no values.
 */
public abstract class ConfigProvider {
    public static final RemoteConfig2 EMPTY = new ConfigWrapper(Collections.emptyMap(), 1, ConfigManager.getInstance());

    /** The one shared empty configuration, of type 1; it cannot be changed. */
    public static RemoteConfig2 emptyConfig() {
        return EMPTY;
    }
}
