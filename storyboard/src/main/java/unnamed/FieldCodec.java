/*
 * Encodes single protobuf fields by wire type. writeField writes the tag and then the value
 * through CodedOutputStream. computeSize must return exactly the number of bytes that writeField
 * produces for the same type, number and value, so the two switches must change together.
 * enumNumber serves both for enum values.
 */
package unnamed;

import java.io.IOException;
import java.io.UncheckedIOException;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Internal;
import com.google.protobuf.MessageLite;
import com.google.protobuf.WireFormat;

/**
 * Writes one field value of a given wire type, tag included, and computes its encoded size.
 * Strings and bytes may come as String, ByteString or byte[]; enums as EnumLite or Integer.
 */
public final class FieldCodec {

    public static void writeField(CodedOutputStream out, WireFormat.FieldType type, int number, Object value) {
        try {
            // Groups are handled first because writeGroup writes its own start and end tags; the
            // writeTag below would add a wrong one.
            if (type == WireFormat.FieldType.GROUP) {
                out.writeGroup(number, (MessageLite) value);
                return;
            }
            // The tag is the field number shifted left three bits plus the wire type, written as a
            // varint; field 1 of type INT32 gives the single byte 0x08.
            out.writeTag(number, type.getWireType());
            switch (type) {
                // Each cast must match the field type; a value of another boxed type fails with
                // ClassCastException.
                case DOUBLE: out.writeDoubleNoTag((Double) value); break;
                case FLOAT: out.writeFloatNoTag((Float) value); break;
                case INT64: out.writeInt64NoTag((Long) value); break;
                case UINT64: out.writeUInt64NoTag((Long) value); break;
                case INT32: out.writeInt32NoTag((Integer) value); break;
                case FIXED64: out.writeFixed64NoTag((Long) value); break;
                case FIXED32: out.writeFixed32NoTag((Integer) value); break;
                case BOOL: out.writeBoolNoTag((Boolean) value); break;
                case MESSAGE: out.writeMessageNoTag((MessageLite) value); break;
                case STRING:
                case BYTES:
                    if (value instanceof String) {
                        out.writeStringNoTag((String) value);
                    } else if (value instanceof ByteString) {
                        out.writeBytesNoTag((ByteString) value);
                    } else {
                        // Anything that is neither a String nor a ByteString must be a byte[].
                        out.writeByteArrayNoTag((byte[]) value);
                    }
                    break;
                case UINT32: out.writeUInt32NoTag((Integer) value); break;
                case SFIXED32: out.writeSFixed32NoTag((Integer) value); break;
                case SFIXED64: out.writeSFixed64NoTag((Long) value); break;
                case SINT32: out.writeSInt32NoTag((Integer) value); break;
                case SINT64: out.writeSInt64NoTag((Long) value); break;
                // Given the cases above, only ENUM reaches the default.
                default: out.writeEnumNoTag(enumNumber(value)); break;
            }
        } catch (IOException e) {
            // CodedOutputStream declares IOException; it is rethrown unchecked so that callers
            // need no throws clause.
            throw new UncheckedIOException(e);
        }
    }

    public static int computeSize(WireFormat.FieldType type, int number, Object value) {
        // A tag's size depends only on the field number: numbers 1 to 15 take 1 byte, and 16 to
        // 2047 take 2.
        int tagSize = CodedOutputStream.computeTagSize(number);
        if (type == WireFormat.FieldType.GROUP) {
            // A group has a start tag and an end tag of the same size and no length prefix; field
            // 3 with a 5-byte body gives 1 * 2 + 5 = 7.
            return tagSize * 2 + ((MessageLite) value).getSerializedSize();
        }
        switch (type) {
            case DOUBLE: return tagSize + CodedOutputStream.computeDoubleSizeNoTag((Double) value);
            case FLOAT: return tagSize + CodedOutputStream.computeFloatSizeNoTag((Float) value);
            case INT64: return tagSize + CodedOutputStream.computeInt64SizeNoTag((Long) value);
            case UINT64: return tagSize + CodedOutputStream.computeUInt64SizeNoTag((Long) value);
            // Negative int32 values are sign-extended to ten bytes, so -1 costs the tag plus 10.
            case INT32: return tagSize + CodedOutputStream.computeInt32SizeNoTag((Integer) value);
            case FIXED64: return tagSize + CodedOutputStream.computeFixed64SizeNoTag((Long) value);
            case FIXED32: return tagSize + CodedOutputStream.computeFixed32SizeNoTag((Integer) value);
            case BOOL: return tagSize + CodedOutputStream.computeBoolSizeNoTag((Boolean) value);
            case MESSAGE: return tagSize + CodedOutputStream.computeMessageSizeNoTag((MessageLite) value);
            case STRING:
            case BYTES:
                if (value instanceof String) {
                    return tagSize + CodedOutputStream.computeStringSizeNoTag((String) value);
                } else if (value instanceof ByteString) {
                    return tagSize + CodedOutputStream.computeBytesSizeNoTag((ByteString) value);
                }
                // Same fallback as in writeField: the value is taken as a byte[].
                return tagSize + CodedOutputStream.computeByteArraySizeNoTag((byte[]) value);
            case UINT32: return tagSize + CodedOutputStream.computeUInt32SizeNoTag((Integer) value);
            case SFIXED32: return tagSize + CodedOutputStream.computeSFixed32SizeNoTag((Integer) value);
            case SFIXED64: return tagSize + CodedOutputStream.computeSFixed64SizeNoTag((Long) value);
            case SINT32: return tagSize + CodedOutputStream.computeSInt32SizeNoTag((Integer) value);
            case SINT64: return tagSize + CodedOutputStream.computeSInt64SizeNoTag((Long) value);
            default: return tagSize + CodedOutputStream.computeEnumSizeNoTag(enumNumber(value));
        }
    }

    /** The size of a length-delimited value of the given length, its length prefix included. */
    public static int computeLengthPrefixSize(int length) {
        // The length itself is a varint: 100 gives 1 + 100 = 101, while 200 needs two bytes,
        // giving 2 + 200 = 202.
        return CodedOutputStream.computeUInt32SizeNoTag(length) + length;
    }

    private static int enumNumber(Object value) {
        // An EnumLite gives its number; anything else is unboxed as an Integer.
        return value instanceof Internal.EnumLite ? ((Internal.EnumLite) value).getNumber() : (Integer) value;
    }
}
