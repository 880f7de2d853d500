/*
 * A single-method callback that receives the throwable that stopped startup after its checks had
 * passed.
 */
package unnamed;

/**
 * Told when the agent's startup failed after the checks passed (the session's configuration could
 * not be loaded): the same callback as ConfigListener's, so the agent implements it once.
 */
public interface StartupListener {
    void onConfigError(Throwable error);
}
