/*
 * Abstract subclass of AbstractEvent that adds no members of its own.
 */
package unnamed;

public abstract class EventBase extends AbstractEvent {
}
