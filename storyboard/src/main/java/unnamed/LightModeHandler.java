package unnamed;

/**
 * A task of the agent: a session, offline or batch task, or the configuration lifecycle.
 */
public interface LightModeHandler {
    /** Starts the task; false when it did not start. */
    boolean start();
}
