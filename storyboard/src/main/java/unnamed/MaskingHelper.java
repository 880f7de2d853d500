/*
 * Masks sensitive JSON values in an HTTP body by overwriting their bytes with '0' in place. A
 * JsonScanner walks the payload and calls back: onKey notes where a string holding a sensitive
 * pattern starts, and onField adds that entry's value range and drops the pending offset. If the
 * body ends early, the first still-pending key has everything after its colon masked. The ranges
 * are applied only after parsing, and the same message is returned unless an unexpected error
 * replaces its body. maskOffsets is instance state cleared on each call, so one instance should
 * not serve two calls at once.
 */
package unnamed;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class MaskingHelper {
    public static final Logger logger = LoggerFactory.getLogger(MaskingHelper.class);
    /**
     * Start offsets of sensitive keys whose values have not yet been reported by the parser.
     */
    public final ArrayList<Integer> maskOffsets;

    public MaskingHelper() {
        maskOffsets = new ArrayList<>();
    }

    public HttpMessage applyMask(final HttpMessage response, final Collection<byte[]> sensitiveBytePatterns) {
        //parse body and mark values that need to be masked in maskOffset
        //if its json, parse each key/value
        try {
            // Cleared first so offsets left from the previous call cannot start a mask in this
            // one.
            maskOffsets.clear();

            // No patterns, no message or no body means nothing to mask, so the input is returned
            // as is.
            if (CollectionUtils.isEmpty(sensitiveBytePatterns) || response == null || response.getPayload() == null) {
                return response;
            }

            int offset = 0;
            // Half-open [start, end) pairs; they are collected during parsing and filled
            // afterwards, so the parser only ever reads unmodified bytes.
            final ArrayList<Pair<Integer, Integer>> maskRanges = new ArrayList<>();
            JsonScanner parser = new JsonScanner();
            try {

                JsonCallback callback = new JsonCallback() {
                    @Override
                    public void onElement(JsonParser.ValueType kind, byte[] data, int pos, int len, int end) {
                    }

                    /**
                     * Masks the value of a key that matches a sensitive pattern.
                     */
                    @Override
                    public void onField(JsonParser.ValueType kind, byte[] body, int pos, int len, int valueStart, int valueLength) {
                        // Only the key's own bytes, pos to pos + len, are searched for a pattern.
                        if (containsPattern(pos, response, len, sensitiveBytePatterns)) {
                            // For valueStart 10 and valueLength 4, bytes 10 to 13 are masked.
                            maskRanges.add(new Pair<Integer, Integer>(valueStart, valueStart + valueLength));
                            //the value was found, so the key no longer awaits one
                            maskOffsets.remove(Integer.valueOf(pos));
                        }
                    }

                    /**
                     * Remembers where a string matching a sensitive pattern starts.
                     */
                    @Override
                    public void onKey(byte[] body, int pos, int len) {
                        if (containsPattern(pos, response, len, sensitiveBytePatterns)) {
                            maskOffsets.add(pos);
                        }
                    }
                };
                parser.parse(response.getPayload(), offset, callback);
            } catch (JsonEofException ignored) {
                // Only the first pending key is used, even if several keys never got a value.
                if (!maskOffsets.isEmpty()) {
                    int start = maskOffsets.get(0);
                    if (start != -1) {
                        //mask everything after the colon that follows the pending key
                        int colonPosition = ByteUtils.indexOf(response.getPayload(), ":".getBytes(), start, response.getPayload().length);
                        // A body that ends right at the colon has no value bytes left, so nothing
                        // is added.
                        if (colonPosition != -1 && response.getPayload().length > colonPosition + 1) {
                            maskRanges.add(new Pair<Integer, Integer>(colonPosition + 1, response.getPayload().length));
                        }
                    }
                }
            }
            if (!maskRanges.isEmpty()) {
                for (Pair<Integer, Integer> range : maskRanges) {
                    // The fill writes the ASCII digit '0' and keeps the body length, so sizes and
                    // offsets stay valid.
                    Arrays.fill(response.getPayload(), range.first, range.second, (byte) '0');
                }
            }

            return response;
        } catch (JsonEmptyException error) {
            logger.logException('e', "Error, cannot apply masking on String response body! ", error);
            return response;
        } catch (Exception ae) {
            logger.logException('e', "Error while attempting to apply mask on payload fields values ", ae);
            final byte[] message = String.format("Error while attempting to apply mask on payload fields values %s", ae.getMessage()).getBytes();
            // Any other failure replaces the body with an error message and keeps the headers,
            // the size and the truncation flag.
            return new HttpMessage(response.getHeaders(), message, response.getPayloadSize(), response.isTruncated(), -1);
        }
    }

    /**
     * Stops at the first pattern found inside the window [pos, pos + length) of the payload;
     * indexOf gives -1 when there is no match.
     */
    public final boolean containsPattern(int pos, final HttpMessage response, int length, final Collection<byte[]> sensitiveBytePatterns) {
        for (byte[] pattern : sensitiveBytePatterns) {
            int matchOffset = ByteUtils.indexOf(response.getPayload(), pattern, pos, pos + length);
            if (matchOffset != -1) {
                return true;
            }
        }
        return false;
    }
}
