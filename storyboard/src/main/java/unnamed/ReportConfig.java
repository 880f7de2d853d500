/*
 * Defines a protobuf-lite report configuration message exposing a priority, builder conversion and
 * serialization to a CodedOutputStream, plus a Builder that merges another instance and builds.
 */
package unnamed;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.MessageLiteOrBuilder;

public interface ReportConfig extends MessageLiteOrBuilder {
    int getPriority();

    Builder newBuilder();

    ReportConfig.Builder toBuilder();

    void writeTo(CodedOutputStream output);

    public interface Builder extends MessageLiteOrBuilder, Cloneable {
        Builder mergeFrom(ReportConfig from);

        ReportConfig build();
    }
}
