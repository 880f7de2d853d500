/*
 * Wraps a single CodedOutputStream, set once at construction and exposed as a public field.
 */
package unnamed;

import com.google.protobuf.CodedOutputStream;

/**
 * Where a schema writes a message; the caller flushes the stream.
 */
public final class MessageWriter {
    public final CodedOutputStream output;

    public MessageWriter(CodedOutputStream output) {
        this.output = output;
    }
}
