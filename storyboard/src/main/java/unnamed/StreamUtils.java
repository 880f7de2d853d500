/*
 * Static helpers for appending strings to a map of lists and for capped writes to a
 * ByteArrayOutputStream, whose contents can then be copied out with one trailing whitespace byte
 * trimmed.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public abstract class StreamUtils {
    public static void addToListMap(final Map listMap, final String key, final String value){
        List<String> list = (List<String>)listMap.get(key);
        // A missing key gets a new list; putting the list back every time is harmless when it
        // already existed.
        if(list == null){
            list = new ArrayList<>();
        }
        list.add(value);
        listMap.put(key, list);
    }

    /**
     * Returns true when the stream already holds maxBytes and the byte is dropped; a write
     * exception is logged and reported as false.
     */
    public static boolean writeByteIfBelowLimit(final int b, final int maxBytes, final ByteArrayOutputStream bos, final Logger logger) {
        boolean limitReached = false;
        try {
            if(bos.size() < maxBytes) {
                bos.write(b);
            } else {
                limitReached = true;
            }
        } catch(Exception e) {
            logger.logException('e', "Failed writing to stream", e);
        }
        return limitReached;
    }

    public static boolean writeBytesUpTo(final byte[] bytes, final int off, final int len, final int maxBytes, final ByteArrayOutputStream bos, final Logger logger) {
        boolean limitReached = false;
        try {
            int possibleAdd;
            // Writes only what fits: maxBytes 10, size 7, len 5 writes 3 bytes and returns true; a
            // full stream writes nothing and returns true for any positive len.
            final int allowedAdditionalBytes = maxBytes - bos.size();
            possibleAdd = Math.min(len, allowedAdditionalBytes);
            if(possibleAdd > 0) {
                bos.write(bytes, off, possibleAdd);
            }
            limitReached = len > possibleAdd;
        } catch(Exception e) {
            logger.logException('e', "Failed writing to stream", e);
        }
        return limitReached;
    }

    public static byte[] toByteArraySafe(final ByteArrayOutputStream bos, final boolean trimWhiteSpace) {
        byte[] bytes = new byte[0];
        try {
            // A null stream or any failure yields an empty array, never null.
            if(bos != null) {
                bytes = bos.toByteArray();
                bytes = trimTrailingWhitespace(bytes, trimWhiteSpace);
            }
        } catch(Exception e) {
            bytes = new byte[0];
        }
        return bytes;
    }

    public static byte[] trimTrailingWhitespace(final byte[] bytes, final boolean trimWhiteSpace) {
        byte[] trimmedBytes = bytes;
        try {
            if(!ByteUtils.isEmpty(bytes) && trimWhiteSpace) {
                final int lastIdx = bytes.length - 1;
                final byte lastByte = bytes[lastIdx];
                // Only one trailing byte is removed: ab followed by two newlines keeps one
                // newline.
                if(Character.isWhitespace(lastByte)) {
                    trimmedBytes = Arrays.copyOf(bytes, lastIdx);
                }
            }
        } catch(Exception e) {
            trimmedBytes = new byte[0];
        }
        return trimmedBytes;
    }
}
