/*
 * Encodes any object to protobuf bytes through one shared encoder, built from
 * AutoEncoderConfig.CONFIG when the class loads.
 */
package unnamed;

import com.google.firebase.encoders.proto.ProtobufEncoder;

public abstract class ByteSerializer {
    public static final ProtobufEncoder SERIALIZER = ProtobufEncoder.builder().configureWith(AutoEncoderConfig.CONFIG).build();

    public static byte[] serialize(Object obj) {
        return SERIALIZER.encode(obj);
    }
}
