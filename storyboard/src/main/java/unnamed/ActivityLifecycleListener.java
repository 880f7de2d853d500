/*
 * A listener that names the configuration types it wants and receives each matching configuration.
 */
package unnamed;

import java.util.Collection;

/**
 * Listener of configuration changes: RemoteConfig hands it every configuration whose type is among
 * getConfigTypes().
 */
public interface ActivityLifecycleListener {
    Collection getConfigTypes();

    void onConfig(RemoteConfig2 config);
}
