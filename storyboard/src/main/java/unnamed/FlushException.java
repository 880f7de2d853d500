/*
 * A checked exception whose message is either given whole or built with String.format.
 */
package unnamed;

/**
 * Events could not be flushed, or the agent could not start.
 */
public class FlushException extends Exception {
    public FlushException(String message) {
        super(message);
    }

    /** The message is format filled with args. */
    public FlushException(String format, Object... args) {
        // String.format throws an IllegalFormatException when format and args do not match.
        super(String.format(format, args));
    }
}
