package unnamed;

/**
 * Told when the agent's startup failed after the checks passed.
 */
public interface StartupListener {
    void onStartupFailed(Throwable ex);
}
