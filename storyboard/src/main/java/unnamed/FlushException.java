package unnamed;

/**
 * Events could not be flushed, or the agent could not start.
 */
public class FlushException extends Exception {
    public FlushException(String message) {
        super(message);
    }
}
