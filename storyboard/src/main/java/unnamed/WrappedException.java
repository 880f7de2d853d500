/*
 * Carries either a message or a cause, unchecked, so callers need no throws clause.
 */
package unnamed;

/**
 * An unchecked exception that carries a message or a checked cause out of the SDK.
 */
public class WrappedException extends RuntimeException {
    public WrappedException(String message) {
        super(message);
    }

    public WrappedException(Throwable cause) {
        super(cause);
    }
}
