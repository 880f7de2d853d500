/*
 * Adds one error callback to the lifecycle listener contract, taking the Throwable that stopped a
 * configuration from loading.
 */
package unnamed;

/**
 * Listener of the configuration lifecycle of BaseConfigManager, which also reports failures to load a
 * configuration.
 */
public interface ConfigListener extends ActivityLifecycleListener {
    void onConfigError(Throwable error);
}
