/*
 * A single no-argument callback; implementers learn only that a violation happened, with no
 * details.
 */
package unnamed;

/**
 * Told when the server could not be trusted (an upload was cancelled for a security breach).
 */
public interface SecurityListener {
    void onSecurityViolation();
}
