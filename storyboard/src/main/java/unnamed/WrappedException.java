package unnamed;

/**
 * An unchecked wrapper for a checked failure, or an unchecked failure with a message.
 */
public class WrappedException extends RuntimeException {
    public WrappedException(Throwable cause) {
        super(cause);
    }

    public WrappedException(String message) {
        super(message);
    }
}
