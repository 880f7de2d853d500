/*
 * Turns a list of events into a collection of batch events.
 */
package unnamed;

import java.util.Collection;
import java.util.List;

/**
 * Groups the events of a batch into pre-built batch events when batch reporting is on.
 */
public interface BatchSplitter {
    Collection<Event> split(List<Event> events);
}
