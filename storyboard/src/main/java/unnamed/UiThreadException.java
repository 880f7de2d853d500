/*
 * An unchecked exception that carries only a message for failures to run on, or wait for, the UI
 * thread.
 */
package unnamed;

/**
 * A task could not be run on the UI thread or waited for.
 */
public class UiThreadException extends RuntimeException {
    public UiThreadException(String message) {
        super(message);
    }
}
