/*
 * Tests protobuf runtime pieces: LazyStringArrayList conversions and immutability, the wire bytes
 * and sizes of MapFieldEntry, the map field schema lookups, and ProtoMessageSchemaAdapter over
 * Empty. Empty has no fields, so every field parsed into it becomes an unknown field; the schema
 * test merges, compares and writes those. `lengthDelimited` builds one tagged string field in wire
 * format for those messages.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Empty;
import com.google.protobuf.UnmodifiableLazyStringList;
import com.google.protobuf.WireFormat;

import org.junit.Test;

public class ProtobufFragmentsTest {

    /** Strings, ByteStrings and bytes read back as Strings; valid UTF-8 is cached decoded, invalid stays raw. */
    @Test
    public void lazyStringListConverts() {
        LazyStringArrayList list = new LazyStringArrayList();
        list.add("a");
        list.add(ByteString.copyFromUtf8("b"));
        list.add("c".getBytes(StandardCharsets.UTF_8));
        // A lone 0xC0 byte is not valid UTF-8, so it decodes to the replacement character.
        byte[] invalid = {(byte) 0xC0};
        list.add(invalid);
        assertEquals(Arrays.asList("a", "b", "c", "\uFFFD"), list.subList(0, 4));
        // getRaw shows that valid entries are kept as decoded Strings after being read, while the
        // invalid array stays the same instance.
        assertEquals("b", list.getRaw(1));
        assertEquals("c", list.getRaw(2));
        assertSame(invalid, list.getRaw(3));
        assertEquals(ByteString.copyFromUtf8("a"), list.getByteString(0));
        assertArrayEquals("b".getBytes(StandardCharsets.UTF_8), list.getByteArray(1));
        assertEquals("a", list.remove(0));

        // After the remove the list holds three elements. The copy starts with those three, and
        // addAll adds three more, giving 6.
        LazyStringArrayList copy = list.mutableCopyWithCapacity(8);
        copy.addAll(list);
        assertEquals(6, copy.size());
        assertTrue(list.getUnmodifiableView() instanceof UnmodifiableLazyStringList);
        // After makeImmutable the list is its own unmodifiable view, and adding to it throws.
        list.makeImmutable();
        assertSame(list, list.getUnmodifiableView());
        try {
            list.add("d");
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        try {
            // A capacity of 1 is below the three elements held, and the copy is rejected.
            list.mutableCopyWithCapacity(1);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    /** A map entry is written as key field 1 and value field 2, and its sizes match the bytes. */
    @Test
    public void mapEntryWritesKeyAndValue() throws Exception {
        // The default key and value only fix the metadata's key and value types.
        MapFieldEntry entry = MapFieldEntry.create(WireFormat.FieldType.STRING, "", WireFormat.FieldType.INT32, 0);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        MapFieldEntry.writeEntry(out, entry.getMetadata(), "k", 150);
        out.flush();
        // 0x0A is field 1 with wire type 2, then length 1 and 'k'. 0x10 is field 2 as a varint.
        // 150 is encoded as the varint bytes 0x96 0x01.
        assertArrayEquals(new byte[] {0x0A, 1, 'k', 0x10, (byte) 0x96, 1}, bytes.toByteArray());
        assertEquals(6, MapFieldEntry.computeEntrySize(entry.getMetadata(), "k", 150));
        // Adding field 3's one-byte tag and a one-byte length prefix to the 6 bytes of the entry
        // gives 8.
        assertEquals(8, entry.computeFieldSize(3, "k", 150));
    }

    /** The lite schema is always there; the full one is not on this classpath. */
    @Test
    public void mapFieldSchemas() {
        assertTrue(MapFieldSchemas.lite() instanceof MapFieldSchemaLite);
        assertNull(MapFieldSchemas.full());
    }

    /**
     * The MessageSet schema over lite messages: merges two messages' unknown fields, compares, hashes
     * and sizes them, and writes them as MessageSet items that read back to the same fields.
     */
    @Test
    public void messageSetSchemaMergesAndWrites() throws Exception {
        ProtoMessageSchemaAdapter schema =
                ProtoMessageSchemaAdapter.create(new FieldSchema(), new ExtensionSchema(), Empty.getDefaultInstance());
        // Field 4 is unknown to Empty, so it lands in the unknown fields.
        Empty first = Empty.parseFrom(lengthDelimited(4, "a"));
        Object merged = schema.newInstance();
        schema.mergeFrom(merged, first);
        schema.mergeFrom(merged, Empty.parseFrom(lengthDelimited(7, "bc")));
        // The merged instance is made immutable before it is compared, hashed and written.
        schema.makeImmutable(merged);
        Empty expected = Empty.parseFrom(lengthDelimited(4, "a").concat(lengthDelimited(7, "bc")));
        assertTrue(schema.equals(merged, expected));
        // first lacks field 7, so the merged message differs from it.
        assertFalse(schema.equals(merged, first));
        assertEquals(schema.hashCode(expected), schema.hashCode(merged));
        assertTrue(schema.isInitialized(merged));

        ByteString.Output written = ByteString.newOutput();
        CodedOutputStream out = CodedOutputStream.newInstance(written);
        schema.writeTo(merged, new MessageWriter(out));
        out.flush();
        assertEquals(schema.getSerializedSize(merged), written.size());
        // Each item is a group (field 1) of the type id (field 2) and the message bytes (field 3).
        CodedInputStream in = CodedInputStream.newInstance(written.toByteString().toByteArray());
        ByteString readBack = ByteString.EMPTY;
        // Tag 11 is field 1 with start-group wire type 3. 16 is field 2 as a varint, 26 is field 3
        // length-delimited, and 12 is field 1's end-group marker. The loop stops at any other tag,
        // including the 0 returned at the end of input.
        while (in.readTag() == 11) {
            assertEquals(16, in.readTag());
            int typeId = in.readUInt32();
            assertEquals(26, in.readTag());
            // Each item is turned back into a field numbered by its type id, so readBack can be
            // parsed as the same unknown fields.
            readBack = readBack.concat(lengthDelimited(typeId, in.readBytes().toStringUtf8()));
            assertEquals(12, in.readTag());
        }
        assertTrue(schema.equals(merged, Empty.parseFrom(readBack)));
    }

    /**
     * writeString puts the tag, the length and the UTF-8 bytes into a fresh buffer, and flush
     * pushes them out before the bytes are taken.
     */
    private static ByteString lengthDelimited(int number, String value) throws Exception {
        ByteString.Output bytes = ByteString.newOutput();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        out.writeString(number, value);
        out.flush();
        return bytes.toByteString();
    }
}
