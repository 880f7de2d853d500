/*
 * Builds one Batch per request type. Each send wraps that type and the events in a ConfigHolder
 * and returns ServiceUtils.execute's status directly, with no queueing in between.
 */
package unnamed;

import java.util.List;

/**
 * Uploads events from the app's own process, as the app termination flow does: batch(type) is a
 * work request of that type whose send uploads the events at once through ServiceUtils.
 */
public class BatchUploader {
    public final ServiceUtils service;

    public BatchUploader(ServiceUtils service) {
        this.service = service;
    }

    public Batch batch(int requestType) {
        return events -> service.execute(new ConfigHolder(requestType, events));
    }

    /** One request's upload. */
    public interface Batch {
        ResultStatus send(List events);
    }
}
