package unnamed;

/**
 * Listener of the configuration lifecycle of ConfigManager2, which also reports failures to load a
 * configuration.
 */
public interface ConfigListener extends ActivityLifecycleListener {
    void onConfigError(Throwable error);
}
