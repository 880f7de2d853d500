package unnamed;

public abstract class ByteSerializer {
    /**
     * One shared encoder, built once from AutoEncoderConfig.CONFIG, serves every call.
     */
    public static final ProtoEncoder SERIALIZER = ProtoEncoder.builder().configureWith(AutoEncoderConfig.CONFIG).build();

    public static byte[] serialize(Object obj) {
        return SERIALIZER.encode(obj);
    }
}
