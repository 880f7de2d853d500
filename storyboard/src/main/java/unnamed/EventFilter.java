package unnamed;

import java.util.Collection;

/**
 * A rule that an event passes or fails.
 */
public interface EventFilter {
    /** Whether the event passes; fields named in exclude are not tested. */
    boolean matches(EventRecord event, Collection exclude);
}
