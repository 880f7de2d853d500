/*
 * A checked exception that a processor throws when it cannot interpret an event. It carries only a
 * message.
 */
package unnamed;

/** A processor could not make sense of an event (no target view, a dialog without text ...). */
public class EventException extends Exception {
    public EventException(String message) {
        super(message);
    }
}
