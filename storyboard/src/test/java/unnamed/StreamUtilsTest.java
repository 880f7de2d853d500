/*
 * Checks two byte helpers: trimming one trailing whitespace byte on request, and copying bytes up
 * to a limit.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayOutputStream;

public class StreamUtilsTest {

    /** A trailing whitespace byte is cut off when asked; captured bytes stop at the limit. */
    @Test
    public void trimsAndCapsCapturedBytes() {
        assertArrayEquals("ab".getBytes(), StreamUtils.trimTrailingWhitespace("ab\n".getBytes(), true));
        assertArrayEquals("ab\n".getBytes(), StreamUtils.trimTrailingWhitespace("ab\n".getBytes(), false));
        assertArrayEquals(new byte[0], StreamUtils.trimTrailingWhitespace(new byte[0], true));

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Starting at offset 1 of "abcdef", the copy stops at the limit after three bytes, giving
        // "bcd", and it still returns true.
        assertTrue(StreamUtils.writeBytesUpTo("abcdef".getBytes(), 1, 5, 3, bos, LoggerFactory.getLogger(StreamUtils.class)));
        assertArrayEquals("bcd".getBytes(), bos.toByteArray());
    }
}
