/*
 * An immutable holder of one report record's fields. Its nested builder collects values through
 * chained setters and passes them to the constructor on build. The snapshot byte array is kept by
 * reference in both places, so changes made to it after build show up in the record.
 */
package unnamed;

/**
 * The value class behind ReportRecord, built by {@link EventBuilderImpl}.
 */
public final class ReportRecordImpl extends ReportRecord {
    public final String session;
    public final long sequence;
    public final long date;
    public final long timestamp;
    /**
     * Boxed, so an unset counter stays null, unlike the primitive fields, which default to 0.
     */
    public final Integer counter;
    public final EventMetadata metadata;
    public final byte[] snapshot;

    public ReportRecordImpl(String session, long sequence, long date, long timestamp, Integer counter, EventMetadata metadata, byte[] snapshot) {
        this.session = session;
        this.sequence = sequence;
        this.date = date;
        this.timestamp = timestamp;
        this.counter = counter;
        this.metadata = metadata;
        this.snapshot = snapshot;
    }

    @Override
    public String getSession() {
        return session;
    }

    @Override
    public long getSequence() {
        return sequence;
    }

    @Override
    public long getDate() {
        return date;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public Integer getCounter() {
        return counter;
    }

    @Override
    public EventMetadata getMetadata() {
        return metadata;
    }

    @Override
    public byte[] getSnapshot() {
        return snapshot;
    }

    /**
     * Collects the fields; unset ones stay null or 0.
     */
    public static final class EventBuilderImpl extends ReportRecord.Builder {
        /**
         * Fields start at null or 0. build checks for no missing values, so a record can be built
         * with any subset of them set.
         */
        public String session;
        public long sequence;
        public long date;
        public long timestamp;
        public Integer counter;
        public EventMetadata metadata;
        public byte[] snapshot;

        @Override
        public ReportRecord.Builder setSession(String session) {
            this.session = session;
            return this;
        }

        @Override
        public ReportRecord.Builder setDate(long date) {
            this.date = date;
            return this;
        }

        @Override
        public ReportRecord.Builder setSequence(long sequence) {
            this.sequence = sequence;
            return this;
        }

        @Override
        public ReportRecord.Builder setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        @Override
        public ReportRecord.Builder setCounter(Integer counter) {
            this.counter = counter;
            return this;
        }

        @Override
        public ReportRecord.Builder setMetadata(EventMetadata metadata) {
            this.metadata = metadata;
            return this;
        }

        @Override
        public ReportRecord.Builder setSnapshot(byte[] snapshot) {
            this.snapshot = snapshot;
            return this;
        }

        @Override
        public ReportRecord build() {
            // build can be called repeatedly. Each call makes a new record from the builder's
            // current values, and later setter calls affect only later builds.
            return new ReportRecordImpl(session, sequence, date, timestamp, counter, metadata, snapshot);
        }
    }
}
