/*
 * Sets out the contract between user-action capture and the event queue: actions are added one by
 * one, turned into events by drainEvents or hardReset, and measured by getEventsSize.
 * isStorageEnabled defaults to true, so an implementation must override it to opt out of database
 * backup.
 */
package unnamed;

import java.util.List;

/**
 * Holds user actions before the event queue builds events from them (EventSynchronizer pairs
 * hybrid actions with native ones there).
 */
public interface DiscardHandler {
    void addEvent(UserActionEvent event);

    /** Moves the actions that are ready into events. */
    void drainEvents(List events);

    /** Moves the ready actions into events and drops the rest. */
    void hardReset(List events);

    /** Estimated size in bytes of the actions held. */
    int getEventsSize();

    /** Whether the queue may back events up to the database. */
    default boolean isStorageEnabled() {
        return true;
    }
}
