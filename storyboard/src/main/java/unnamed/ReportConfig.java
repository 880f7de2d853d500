package unnamed;

public interface ReportConfig extends ReportBase {
    /**
     * toBuilder and Builder.mergeFrom let an existing config be copied and changed through a
     * builder.
     */
    int getPriority();

    Builder newBuilder();

    ReportConfig.Builder toBuilder();

    void writeTo(OutputWriter output);

    public interface Builder extends ReportBase, Cloneable {
        Builder mergeFrom(ReportConfig from);

        ReportConfig build();
    }
}
