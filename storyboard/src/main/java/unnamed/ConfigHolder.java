/*
 * Pairs an int request type with a list of events, defaulting to an empty list when only the type
 * is given. The static pendingEvents slot is separate from any instance and shared across the
 * process.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

/**
 * A work request for the upload service: its request type (see AgentMetadataHolder.TASK_SLOTS) and
 * the events to upload.
 */
public class ConfigHolder {
    /** Events handed to an in-process service with request 5; the service takes and clears them. */
    public static volatile List pendingEvents;

    public final int requestType;
    public final List events;

    public ConfigHolder(int requestType) {
        // Uses the shared immutable empty list, so such a holder's events cannot be added to.
        this(requestType, Collections.emptyList());
    }

    public ConfigHolder(int requestType, List events) {
        this.requestType = requestType;
        this.events = events;
    }

    public int getRequestType() {
        return requestType;
    }

    public List getEvents() {
        return events;
    }

    @Override
    public String toString() {
        // events must be non-null here; e.g. type 5 with two events prints "ConfigHolder[request
        // 5, 2 events]".
        return "ConfigHolder[request " + requestType + ", " + events.size() + " events]";
    }
}
