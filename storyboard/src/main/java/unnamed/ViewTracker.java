package unnamed;

/**
 * The part of the agent that follows the app's windows: it hears the agent's lifecycle, the
 * activities' lifecycle and their windows.
 */
public interface ViewTracker extends EventListener, ConfigChangeListener, ViewLifecycleListener {
}
