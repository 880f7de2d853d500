/*
 * Checks that LimitedInputStream caps reads and skips at the mark limit until reset.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;

public class LimitedInputStreamTest {

    /** After mark(3) no more than 3 bytes are read or skipped until reset, which lifts the cap. */
    @Test
    public void enforcesTheMarkLimit() throws Exception {
        LimitedInputStream in = new LimitedInputStream(new ByteArrayInputStream("abcdefgh".getBytes()));
        in.mark(3);
        byte[] buffer = new byte[8];
        // Two of the 3 allowed bytes are read, so one remains for available and for skip, even
        // though skip asks for 5.
        assertEquals(2, in.read(buffer, 0, 2));
        assertEquals(1, in.available());
        assertEquals(1, in.skip(5));
        // With the limit used up, reads report end of stream and skip returns 0.
        assertEquals(-1, in.read());
        assertEquals(-1, in.read(buffer, 0, 8));
        assertEquals(0, in.skip(1));
        // reset lifts the cap and returns to the mark, so all eight bytes read again from the
        // start.
        in.reset();
        assertEquals(8, in.read(buffer, 0, 8));
        assertEquals("abcdefgh", new String(buffer));
    }
}
