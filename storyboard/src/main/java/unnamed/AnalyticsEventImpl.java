/*
 * Three public constructors cover an event's three sources, and all of them run the private
 * constructor for the common fields. The action constructor takes the next global counter and a
 * JsonHolder, the bytes constructor takes stored metadata, and the text constructor takes JSON
 * from a light parcel. getJson, getMetadata and release then move the JSON between holder, text
 * and bytes under the object's lock, and getSize measures the event through getMetadata.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The {@link AnalyticsEvent} of the SDK. Events built from a user action get the next hit counter
 * and serialise their JSON lazily from the builder's {@link JsonHolder}; events read back from the
 * database or a parcel carry their JSON and counter as given.
 */
public class AnalyticsEventImpl implements AnalyticsEvent {
    /** The hit counter of the next event built from a user action. */
    public static final AtomicInteger nextCounter = new AtomicInteger(1);

    public final String sessionId;
    public final EventType eventType;
    public final int counter;
    public final String keyId;
    public final String correlationUuid;
    public final String groupKey;
    public final int numEventsInBatch;
    public final String integrationId;
    public final boolean encrypted;
    public final int[] hostIds;
    public JsonHolder jsonHolder;
    public String json;
    public byte[] metadata;
    public BinaryPayload snapshot;
    public boolean fullEvent;

    /** An event built from a user action; the event id becomes the JSON's correlation UUID. */
    public AnalyticsEventImpl(String sessionId, EventType eventType, UUID eventId, JsonHolder jsonHolder,
                              BinaryPayload snapshot, String keyId, String groupKey) {
        // getAndIncrement gives each event its own counter, even across threads: the first event
        // after reset gets 1 and the next gets 2.
        this(sessionId, eventType, snapshot, nextCounter.getAndIncrement(), keyId,
                eventId != null ? eventId.toString() : null, groupKey, 0, null, false, null);
        this.jsonHolder = jsonHolder;
        if (eventId != null && jsonHolder != null) {
            // The holder's correlation id is set to the event id, so the JSON and correlationUuid
            // agree.
            jsonHolder.setCorrelationId(eventId);
        }
        // Events built here and in the bytes constructor cross as full events; the text
        // constructor leaves fullEvent false, and setAddMetadata can change the value later.
        this.fullEvent = true;
    }

    /** An event whose JSON is held as bytes, as read from the database or a full parcel. */
    public AnalyticsEventImpl(String sessionId, EventType eventType, byte[] metadata, BinaryPayload snapshot,
                              int counter, String keyId, String correlationUuid, String groupKey,
                              int numEventsInBatch, String integrationId, boolean encrypted, int[] hostIds) {
        this(sessionId, eventType, snapshot, counter, keyId, correlationUuid, groupKey, numEventsInBatch,
                integrationId, encrypted, hostIds);
        this.metadata = metadata;
        this.fullEvent = true;
    }

    /** An event whose JSON is held as text, as read from a light parcel. */
    public AnalyticsEventImpl(String sessionId, EventType eventType, String json, BinaryPayload snapshot,
                              int counter, String correlationUuid, String groupKey, int numEventsInBatch,
                              String integrationId) {
        // A light event has no key id and no host ids, and is never marked as encrypted.
        this(sessionId, eventType, snapshot, counter, null, correlationUuid, groupKey, numEventsInBatch,
                integrationId, false, null);
        this.json = json;
    }

    private AnalyticsEventImpl(String sessionId, EventType eventType, BinaryPayload snapshot, int counter,
                               String keyId, String correlationUuid, String groupKey, int numEventsInBatch,
                               String integrationId, boolean encrypted, int[] hostIds) {
        this.sessionId = sessionId;
        this.eventType = eventType;
        this.snapshot = snapshot;
        this.counter = counter;
        this.keyId = keyId;
        this.correlationUuid = correlationUuid;
        this.groupKey = groupKey;
        this.numEventsInBatch = numEventsInBatch;
        this.integrationId = integrationId;
        this.encrypted = encrypted;
        this.hostIds = hostIds;
    }

    /** Restarts the hit counter at 1, as a new session does. */
    public static void reset() {
        nextCounter.set(1);
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public EventType getEventType() {
        return eventType;
    }

    @Override
    public synchronized byte[] getMetadata() {
        // The bytes are made once and cached, so later changes to the holder no longer show in
        // getMetadata or getSize.
        if (metadata == null) {
            // With neither text nor a holder, getJson returns null and metadata stays null.
            String text = getJson();
            if (text != null) {
                metadata = text.getBytes(StandardCharsets.UTF_8);
            }
        }
        return metadata;
    }

    @Override
    public synchronized String getJson() {
        // The holder is asked on every call and its result is not kept; only release stores it as
        // text.
        if (json == null && jsonHolder != null) {
            return jsonHolder.getJson();
        }
        // After release drops the holder, an event whose bytes were already made returns null
        // here, because its JSON then lives only in metadata.
        return json;
    }

    @Override
    public int getCounter() {
        return counter;
    }

    @Override
    public int getNumEventsInBatch() {
        return numEventsInBatch;
    }

    @Override
    public BinaryPayload getSnapshot() {
        return snapshot;
    }

    @Override
    public String getKeyId() {
        return keyId;
    }

    /** The queue keeps one partition per session. */
    @Override
    public String getId() {
        return sessionId;
    }

    @Override
    public String getCorrelationUuid() {
        return correlationUuid;
    }

    @Override
    public String getGroupKey() {
        return groupKey;
    }

    @Override
    public String getIntegrationId() {
        return integrationId;
    }

    @Override
    public int[] getHostIds() {
        return hostIds;
    }

    @Override
    public boolean isEncrypted() {
        return encrypted;
    }

    @Override
    public boolean isFullEvent() {
        return fullEvent;
    }

    @Override
    public void setAddMetadata(boolean addMetadata) {
        // This overrides the value the constructor chose, in either direction.
        fullEvent = addMetadata;
    }

    @Override
    public void detach() {
        snapshot = null;
    }

    @Override
    public synchronized void release() {
        // The text is taken only when neither text nor bytes exist yet; either way the holder is
        // dropped, so a second call changes nothing.
        if (json == null && metadata == null && jsonHolder != null) {
            json = jsonHolder.getJson();
        }
        jsonHolder = null;
    }

    /** JSON bytes plus snapshot bytes. */
    @Override
    public int getSize() {
        // This method is not synchronized itself, but getMetadata is, and measuring fixes the
        // bytes just as getMetadata does. For example, 120 JSON bytes and a 2000-byte snapshot
        // give 2120.
        byte[] bytes = getMetadata();
        return (bytes != null ? bytes.length : 0) + (snapshot != null ? snapshot.getSize() : 0);
    }

    @Override
    public String describe() {
        // For example, session s1 with counter 7 gives s1:7.
        return sessionId + ":" + counter;
    }

    @Override
    public String toString() {
        return "AnalyticsEvent{" + eventType + " " + describe() + "}";
    }
}
