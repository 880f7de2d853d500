/*
 * Holds one captured side of an HTTP exchange in read-only fields; the headers map and payload
 * array are stored by reference, not copied.
 */
package unnamed;

import java.util.List;
import java.util.Map;

/**
 * One side (request or response) of a captured HTTP exchange: its headers and the captured body,
 * which may be cut at the rule's maximum length.
 */
public class HttpMessage {
    public final Map<String, List<String>> headers;
    /** The captured body bytes, or null when none were captured. */
    public final byte[] payload;
    /** The whole body's length, which may exceed the captured bytes. */
    public final long payloadSize;
    /** True when the body was cut at the maximum length. */
    public final boolean truncated;
    /** Written to the JSON only when positive. */
    public final int debugLevel;

    /** An empty message, used when capturing one side failed. */
    public HttpMessage() {
        // All fields are empty here: headers and payload are null, size 0, not truncated and level
        // 0, so readers of headers must allow null.
        this(null, null, 0L, false, 0);
    }

    public HttpMessage(Map<String, List<String>> headers, byte[] payload, long payloadSize, boolean truncated, int debugLevel) {
        this.headers = headers;
        this.payload = payload;
        // Example: a 10000-byte body captured up to a 4096-byte maximum keeps 4096 payload bytes,
        // payloadSize 10000 and truncated true.
        this.payloadSize = payloadSize;
        this.truncated = truncated;
        this.debugLevel = debugLevel;
    }

    /** The headers map itself, so masking edits it in place. */
    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public byte[] getPayload() {
        return payload;
    }

    public long getPayloadSize() {
        return payloadSize;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public int getDebugLevel() {
        return debugLevel;
    }
}
