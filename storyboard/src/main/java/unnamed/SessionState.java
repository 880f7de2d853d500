/*
 * A read-only view of the session: whether it is new, and its configuration version.
 */
package unnamed;

/**
 * The current session's state as the service client needs it.
 */
public interface SessionState {
    boolean isNewSession();

    /** The version of the configuration in use; "0" or empty when none. */
    String getConfigVersion();
}
