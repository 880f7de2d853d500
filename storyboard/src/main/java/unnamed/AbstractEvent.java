package unnamed;

/**
 * Root of the event classes (EventBase); it declares no members of its own.
 */
public abstract class AbstractEvent {
}
