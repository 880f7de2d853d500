// Stand-in for firebase-encoders-proto's com.google.firebase.encoders.proto.ProtobufEncoder: writes objects in the
// protobuf wire format through the encoders registered for their classes.
package com.google.firebase.encoders.proto;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.config.Configurator;
import com.google.firebase.encoders.config.EncoderConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Encodes objects to protobuf bytes; zero numbers and nulls are left out, as protobuf does for defaults. */
public final class ProtobufEncoder {
    private final Map<Class<?>, ObjectEncoder<?>> encoders;

    private ProtobufEncoder(Map<Class<?>, ObjectEncoder<?>> encoders) {
        this.encoders = encoders;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The object's bytes; throws IllegalArgumentException for a class without an encoder. */
    public byte[] encode(Object value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            writeObject(value, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private void writeObject(Object value, ByteArrayOutputStream out) throws IOException {
        ObjectEncoder<Object> encoder = (ObjectEncoder<Object>) encoders.get(value.getClass());
        if (encoder == null) {
            // Throws IllegalArgumentException, where Firebase's encoder throws EncodingException.
            throw new IllegalArgumentException("No encoder for " + value.getClass());
        }
        encoder.encode(value, new Context(out));
    }

    private static void writeVarint(ByteArrayOutputStream out, long value) {
        while ((value & ~0x7FL) != 0) {
            out.write((int) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        out.write((int) value);
    }

    private final class Context implements ObjectEncoderContext {
        private final ByteArrayOutputStream out;

        Context(ByteArrayOutputStream out) {
            this.out = out;
        }

        @Override
        public ObjectEncoderContext add(FieldDescriptor field, long value) {
            if (value != 0) {
                writeVarint(out, (long) field.getTag() << 3);
                // Always a plain varint, unlike Firebase's encoder, which writes zigzag or
                // fixed-width values when the field's Protobuf annotation asks.
                writeVarint(out, value);
            }
            return this;
        }

        @Override
        public ObjectEncoderContext add(FieldDescriptor field, Object value) throws IOException {
            if (value instanceof ProtoEnum) {
                return add(field, ((ProtoEnum) value).getNumber());
            }
            if (value == null) {
                return this;
            }
            byte[] bytes;
            if (value instanceof String) {
                bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
            } else {
                // Numbers, booleans, byte arrays, collections and maps land here as nested objects
                // and throw without an encoder, whereas Firebase's encoder writes those kinds
                // itself.
                ByteArrayOutputStream nested = new ByteArrayOutputStream();
                writeObject(value, nested);
                bytes = nested.toByteArray();
            }
            writeVarint(out, ((long) field.getTag() << 3) | 2);
            writeVarint(out, bytes.length);
            out.write(bytes);
            return this;
        }
    }

    /** Collects the encoders. */
    public static final class Builder implements EncoderConfig {
        private final Map<Class<?>, ObjectEncoder<?>> encoders = new HashMap<>();

        @Override
        public <T> Builder registerEncoder(Class<T> type, ObjectEncoder<? super T> encoder) {
            encoders.put(type, encoder);
            return this;
        }

        /** Registers the configurator's encoders. */
        public Builder configureWith(Configurator configurator) {
            configurator.configure(this);
            return this;
        }

        public ProtobufEncoder build() {
            return new ProtobufEncoder(new HashMap<>(encoders));
        }
    }
}
