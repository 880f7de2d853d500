/*
 * The contract for starting a session, polling it for inactivity expiry and asking whether it is
 * active.
 */
package unnamed;

/**
 * Tracks whether the recording session is active and when inactivity has expired it.
 */
public interface SessionTracker {
    void startSession();

    /** 1 when the session expired for inactivity (the timer then restarts), else 0. */
    int checkSessionExpiry();

    boolean isSessionActive();
}
