package unnamed;

import com.google.firebase.encoders.proto.ProtoEnum;

/**
 * Model of dropped events: how many were dropped and why.
 *
 * It is instantiated by using the builder pattern provided by {@link Builder} class:
 *
 * <pre>
 *     DroppedEvents droppedEvents = DroppedEvents
 *                                      .builder()
 *                                      .setCount(localCount)
 *                                      .setReason(reason)
 *                                      .build();
 * </pre>
 */
public final class DroppedEvents {
    /**
     * Number of dropped events.
     */
    public final long count;

    /**
     * The cause of the drop event.
     */
    public final Reason reason;

    /**
     * Dropped events with default values.
     */
    public static final DroppedEvents EMPTY = DroppedEvents.builder().build();

    /**
     * Builder factory method.
     *
     * @return Returns an instance of {@code Builder}.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Default constructor for {@code DroppedEvents}.
     *
     * @param count The dropped events count.
     * @param reason The dropped events reason type.
     */
    public DroppedEvents(final long count, final Reason reason) {
        // No checks are made: any count, negative included, and a null reason are stored as given.
        this.count = count;
        this.reason = reason;
    }

    /**
     * Gets the dropped events count.
     *
     * @return Returns the dropped events count.
     */
    public long getCount() {
        return count;
    }

    /**
     * Gets the drop reason.
     *
     * @return Returns the drop reason.
     */
    public Reason getReason() {
        return reason;
    }

    /**
     * Reusable: each build call creates a new instance from the current values.
     */
    public static final class Builder {
        public long count;
        public Reason reason;

        public Builder() {
            // These defaults make EMPTY a zero count with REASON_UNKNOWN.
            count = 0;
            reason = Reason.REASON_UNKNOWN;
        }

        public Builder setCount(final long count) {
            this.count = count;
            return this;
        }

        public Builder setReason(final Reason reason) {
            this.reason = reason;
            return this;
        }

        public DroppedEvents build() {
            return new DroppedEvents(count, reason);
        }
    }

    /**
     * Drop reason.
     */
    public enum Reason implements ProtoEnum {
        /**
         * getNumber() returns the explicit value, not the ordinal. Reordering the constants keeps their
         * values, but renumbering them changes what getNumber() reports.
         */
        REASON_UNKNOWN(0),
        MESSAGE_TOO_OLD(1),
        CACHE_FULL(2),
        PAYLOAD_TOO_BIG(3),
        MAX_RETRIES_REACHED(4),
        INVALID_PAYLOD(5),
        SERVER_ERROR(6);

        Reason(int value) {
            this.value = value;
        }

        @Override
        public int getNumber() {
            return value;
        }

        public final int value;
    }

}
