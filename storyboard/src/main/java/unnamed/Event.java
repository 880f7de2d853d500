package unnamed;

/**
 * An event held by the event queue until it is uploaded: the queue partitions events by
 * {@link #getId()} and budgets batches by {@link #getSize()}.
 */
public interface Event {
    /** Key of the queue partition the event belongs to. */
    String getId();

    /** Size in bytes that the event adds to a queue or a batch. */
    int getSize();

    /** Short description for logs. */
    String describe();

    /** Whether the event is sent with its metadata (key id and encryption flag) to the upload service. */
    void setAddMetadata(boolean addMetadata);
}
