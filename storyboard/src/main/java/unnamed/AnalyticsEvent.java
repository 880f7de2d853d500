/*
 * Extends Event with what an upload needs. getMetadata and getJson are two views of the same JSON,
 * and release and detach let a held event shed memory: release fixes the JSON and drops its
 * source, and detach drops the snapshot.
 */
package unnamed;

/**
 * An analytics event ready for upload: the event JSON (its metadata) with its optional snapshot,
 * the session and hit counter that identify it in the event database, and the upload attributes
 * (key id, correlation UUID, group key, integration id, batch count, host ids).
 */
public interface AnalyticsEvent extends Event {
    String getSessionId();

    EventType getEventType();

    /** The event JSON as UTF-8 bytes, encrypted when {@link #isEncrypted()}. */
    byte[] getMetadata();

    /** The event JSON as text, or null when it is only held as bytes. */
    String getJson();

    /** The per-session hit counter. */
    int getCounter();

    /** How many events a pre-built batch holds; 0 for a single event. */
    int getNumEventsInBatch();

    BinaryPayload getSnapshot();

    /** The id of the encryption key the event is (or is to be) encrypted with. */
    String getKeyId();

    String getCorrelationUuid();

    String getGroupKey();

    String getIntegrationId();

    int[] getHostIds();

    /** Whether metadata and snapshot are already encrypted and are stored as they are. */
    boolean isEncrypted();

    /** Whether the event crosses to the upload service with its key id and encryption flag. */
    boolean isFullEvent();

    /** Drops the snapshot. */
    void detach();

    /** Serialises the event JSON now and drops what it was built from. */
    void release();
}
