/*
 * Abstract record of one stored report's session, ordering and timing values, counter, metadata
 * and raw snapshot bytes, assembled through the nested Builder. The static factories all start
 * from newBuilder; ofSnapshot and ofSession pre-set one field, and callers chain the remaining
 * setters before build().
 */
package unnamed;

public abstract class ReportRecord {
    public abstract String getSession();

    public abstract long getSequence();

    public abstract long getDate();

    public abstract long getTimestamp();

    public abstract Integer getCounter();

    public abstract EventMetadata getMetadata();

    public abstract byte[] getSnapshot();

    public static ReportRecord.Builder ofSnapshot(byte[] snapshot) {
        return newBuilder().setSnapshot(snapshot);
    }

    public static ReportRecord.Builder ofSession(String session) {
        return newBuilder().setSession(session);
    }

    /**
     * Each call returns a new ReportRecordImpl.EventBuilderImpl, so builders from separate factory
     * calls share no state.
     */
    public static ReportRecord.Builder newBuilder() {
        return new ReportRecordImpl.EventBuilderImpl();
    }

    public abstract static class Builder {
        public abstract ReportRecord.Builder setSession(String session);

        public abstract ReportRecord.Builder setDate(long date);

        public abstract ReportRecord.Builder setSequence(long sequence);

        public abstract ReportRecord.Builder setTimestamp(long timestamp);

        public abstract ReportRecord.Builder setCounter(Integer counter);

        public abstract ReportRecord.Builder setMetadata(EventMetadata metadata);

        public abstract ReportRecord.Builder setSnapshot(byte[] snapshot);

        public abstract ReportRecord build();
    }
}
