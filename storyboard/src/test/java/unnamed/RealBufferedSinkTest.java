/*
 * Checks that RealBufferedSink holds writes in its own buffer until flush or close, writes each
 * value type in the expected form and order, and rejects writes once closed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;

import okio.Buffer;
import okio.ByteString;

public class RealBufferedSinkTest {

    /** Writes stay buffered until flush; then the sink holds them in order; close emits the rest. */
    @Test
    public void writesWhatItIsGiven() throws Exception {
        Buffer out = new Buffer();
        BufferedSink sink = new RealBufferedSink(out);
        sink.writeUtf8("hi").writeByte('!').writeInt(7).writeShort(2).write(ByteString.encodeUtf8("ab"))
                .writeDecimalLong(-42).writeHexLong(255).writeUtf8Range("xyz", 1, 3);
        // Nothing reaches the underlying buffer before flush.
        assertEquals(0, out.size());
        sink.flush();
        assertEquals("hi!", out.readUtf8(3));
        assertEquals(7, out.readInt());
        assertEquals(2, out.readShort());
        // -42 is written as decimal text and 255 as the hex text ff. writeUtf8Range from 1 to 3
        // writes only yz.
        assertEquals("ab-42ffyz", out.readUtf8());

        sink.writeAll(new Buffer().writeUtf8("tail"));
        // Only one byte, from offset 0, is written through the stream view.
        sink.outputStream().write(new byte[] {'.', '!'}, 0, 1);
        // Close pushes out what is still buffered, tail followed by the single period.
        sink.close();
        assertEquals("tail.", out.readUtf8());
        assertFalse(sink.isOpen());
        try {
            // A write after close throws IllegalStateException.
            sink.writeByte(1);
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
