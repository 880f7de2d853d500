/*
 * Carries an AnalyticsEvent across Android Parcel IPC in one of two wire layouts, chosen by
 * event.isFullEvent(). writeToParcel checks for a session id and for JSON or metadata, then writes
 * a leading mode byte (1 for full, 0 for light) followed by that layout's fields. CREATOR reads
 * the byte and dispatches to readFullEventData or readLightEventData, which must consume the
 * fields in exactly the order the matching write method emitted them. Full events carry metadata
 * bytes, a key id and an encrypted flag, while light events carry a JSON string instead.
 * Exceptions while reading become a null result, and exceptions while writing are only logged.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A class used to wrap [AnalyticsEvent] so that it can be sent using IPC mechanisms.
 */
public class ParcelableEvent implements Parcelable {

    public final AnalyticsEvent event;
    public static final Logger logger = LoggerFactory.getLogger(ParcelableEvent.class);

    public ParcelableEvent(AnalyticsEvent event) {
        this.event = event;
    }

    public static Logger getLogger() {
        return logger;
    }

    public static ParcelableEvent readFullEvent(Parcel src) {
        return ParcelableEvent.readFullEventData(src);
    }

    public static ParcelableEvent readLightEvent(Parcel src) {
        return ParcelableEvent.readLightEventData(src);
    }

    public static final Creator<ParcelableEvent> CREATOR = new Creator<ParcelableEvent>() {

        @Override
        public ParcelableEvent createFromParcel(Parcel src) {
            try {
                //Check if this is a full or partial event
                byte eventMode = src.readByte();
                // Any mode byte other than 1 is read as the light layout, including the 0 that
                // writeLightEvent emits.
                if (eventMode == 1) {
                    return readFullEvent(src);
                } else {
                    return readLightEvent(src);
                }
            } catch (Exception e) {
                // Any failure, such as an out-of-range enum ordinal or a rejected array size, is
                // logged and turned into a null result instead of propagating.
                ParcelableEvent.getLogger().log('e', "exception %s when creating event from parcel", e.getMessage());
                return null;
            }
        }

        @Override
        public ParcelableEvent[] newArray(int size) {
            return new ParcelableEvent[size];
        }
    };

    public static ParcelableEvent readFullEventData(Parcel src) {
        String sessionId = src.readString();
        String integrationId = src.readString();
        String groupKey = src.readString();
        String correlationUuid = src.readString();
        // The event type travels as an enum ordinal, so both sides need the same EventType
        // constant order.
        EventType eventType = EventType.values()[src.readInt()];
        // The length prefix comes before the bytes, and newByteArray checks it against the data
        // left in the parcel before allocating.
        int metadataSize = src.readInt();
        byte[] metadata = newByteArray(src, metadataSize);
        // readByteArray reads its own stored length and compares it with this array, so the
        // writer's length prefix and its array must agree.
        src.readByteArray(metadata);
        int counter = src.readInt();
        int numEventsInBatch = src.readInt();
        int dataSize = src.readInt();
        byte[] data = null;
        // A size of 0 means the writer emitted no array, so nothing is read and data stays null.
        if (dataSize != 0) {
            data = newByteArray(src, dataSize);
            src.readByteArray(data);
        }
        String keyId = src.readString();
        // Only the full layout carries the key id and the encrypted flag. The light layout ends
        // at the payload.
        boolean encrypted = src.readByte() == 1;
        BinaryPayload payload = null;
        // An empty snapshot therefore comes back as a null payload, not as a zero-length one.
        if (dataSize != 0) {
            payload = new BinaryPayload(data, dataSize);
        }
        return new ParcelableEvent(
                new AnalyticsEventImpl(
                        sessionId, eventType, metadata, payload, counter,
                        keyId, correlationUuid, groupKey, numEventsInBatch, integrationId, encrypted, null));
    }

    public static ParcelableEvent readLightEventData(Parcel src) {
        String sessionId = src.readString();
        String integrationId = src.readString();
        String groupKey = src.readString();
        String correlationUuid = src.readString();
        EventType eventType = EventType.values()[src.readInt()];
        // In the light layout the description is a nullable string instead of a length-prefixed
        // byte array.
        String json = src.readString();
        int counter = src.readInt();
        int numEventsInBatch = src.readInt();
        int dataSize = src.readInt();
        byte[] data = null;
        if (dataSize != 0) {
            data = newByteArray(src, dataSize);
            src.readByteArray(data);
        }
        BinaryPayload payload = null;
        if (dataSize != 0) {
            payload = new BinaryPayload(data, dataSize);
        }
        return new ParcelableEvent(
                new AnalyticsEventImpl(sessionId, eventType,
                        json, payload, counter, correlationUuid, groupKey, numEventsInBatch, integrationId));
    }

    /**
     * Rejects negative sizes and sizes larger than the bytes left. For example, a size of 5000
     * with 1200 bytes available throws before any allocation, and CREATOR then turns that into
     * null.
     */
    private static byte[] newByteArray(Parcel src, int size) {
        if (size < 0 || size > src.dataAvail()) {
            throw new IllegalArgumentException("Invalid array size " + size);
        }
        return new byte[size];
    }

    public AnalyticsEvent getEvent() {
        return event;
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcel holds no file descriptors.
        return 0;
    }

    public final void writeFullEvent(Parcel dest) {
        dest.writeByte((byte) 1);
        dest.writeString(event.getSessionId());
        dest.writeString(event.getIntegrationId());
        dest.writeString(event.getGroupKey());
        dest.writeString(event.getCorrelationUuid());
        dest.writeInt(event.getEventType().ordinal());
        byte[] json = event.getMetadata();
        // The length is written separately because the reader needs it to size the array before
        // calling readByteArray.
        dest.writeInt(json.length);
        dest.writeByteArray(json);
        dest.writeInt(event.getCounter());
        dest.writeInt(event.getNumEventsInBatch());
        BinaryPayload data = event.getSnapshot();
        // An empty payload is written as none, since the reader skips the array for a size of 0.
        if (data != null && data.getSize() != 0) {
            dest.writeInt(data.getSize());
            // Only the first getSize() bytes of getData() are written, so any extra capacity in
            // the backing array is left out.
            dest.writeByteArray(data.getData(), 0, data.getSize());
        } else {
            dest.writeInt(0);
        }
        dest.writeString(event.getKeyId());
        dest.writeByte((byte) (event.isEncrypted() ? 1 : 0));
    }

    public final void writeLightEvent(Parcel dest) {
        // Mode byte 0 makes CREATOR route this parcel to readLightEventData.
        dest.writeByte((byte) 0);
        dest.writeString(event.getSessionId());
        dest.writeString(event.getIntegrationId());
        dest.writeString(event.getGroupKey());
        dest.writeString(event.getCorrelationUuid());
        dest.writeInt(event.getEventType().ordinal());
        dest.writeString(event.getJson());
        dest.writeInt(event.getCounter());
        dest.writeInt(event.getNumEventsInBatch());
        BinaryPayload data = event.getSnapshot();
        if (data != null && data.getSize() != 0) {
            dest.writeInt(data.getSize());
            dest.writeByteArray(data.getData(), 0, data.getSize());
        } else {
            dest.writeInt(0);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This check sits outside the try block, so an invalid event throws to the caller before
        // any byte is written.
        if ((event.getJson() == null && event.getMetadata() == null) ||
                event.getSessionId() == null) {
            throw new IllegalArgumentException("An event must have at least a session id and a json description!");
        }
        // Exceptions thrown while writing are only logged, so the parcel may end with a partial
        // event, whose read then fails and yields null.
        try {
            if (this.event.isFullEvent()) {
                writeFullEvent(dest);
            } else {
                writeLightEvent(dest);
            }
        } catch (Exception e) {
            logger.log('e', "exception %s when writing event to parcel", e.getMessage());
        }
    }
}
