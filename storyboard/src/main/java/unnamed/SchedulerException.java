/*
 * A checked exception, so callers must handle it; the cause may be null.
 */
package unnamed;

/**
 * A task could not be scheduled.
 */
public class SchedulerException extends Exception {
    public SchedulerException(String message, Throwable cause) {
        super(message, cause);
    }
}
