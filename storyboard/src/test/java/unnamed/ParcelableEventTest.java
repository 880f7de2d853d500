/*
 * Checks that AnalyticsEvent survives a trip through an Android Parcel by way of ParcelableEvent,
 * on Robolectric. `roundTrip` writes the event, rewinds the parcel and reads it back through
 * CREATOR. The tests cover a full event, a zero-length snapshot, the light form that has no
 * metadata, and rejection of an event with no session id.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ParcelableEventTest {

    /**
     * The parcel is recycled in finally, so it goes back to the pool even when reading throws.
     */
    private static AnalyticsEvent roundTrip(AnalyticsEvent event) {
        Parcel parcel = Parcel.obtain();
        try {
            new ParcelableEvent(event).writeToParcel(parcel, 0);
            // Writing leaves the data position at the end, so it must be set back to 0 or nothing
            // could be read.
            parcel.setDataPosition(0);
            return ParcelableEvent.CREATOR.createFromParcel(parcel).getEvent();
        } finally {
            parcel.recycle();
        }
    }

    /** A full event crosses with every attribute, the payload cut to its size and the key id. */
    @Test
    public void fullEventRoundTrips() {
        byte[] json = "{\"a\":1}".getBytes(StandardCharsets.UTF_8);
        // The BinaryPayload holds four bytes but a size of 3, and only the first three bytes come
        // back.
        AnalyticsEvent event = new AnalyticsEventImpl("s1", EventType.clickMap, json,
                new BinaryPayload(new byte[] {1, 2, 3, 9}, 3), 7, "key-1", "uuid", "group", 4, "integration", true, null);

        AnalyticsEvent read = roundTrip(event);

        assertEquals("s1", read.getSessionId());
        assertEquals(EventType.clickMap, read.getEventType());
        assertArrayEquals(json, read.getMetadata());
        assertArrayEquals(new byte[] {1, 2, 3}, read.getSnapshot().getData());
        assertEquals(7, read.getCounter());
        assertEquals("key-1", read.getKeyId());
        assertEquals("uuid", read.getCorrelationUuid());
        assertEquals("group", read.getGroupKey());
        assertEquals(4, read.getNumEventsInBatch());
        assertEquals("integration", read.getIntegrationId());
        assertTrue(read.isEncrypted());
        assertTrue(read.isFullEvent());
    }

    /** An empty payload crosses as none, and the key id and unity flag after it stay in place. */
    @Test
    public void emptyPayloadKeepsTheFieldsAfterIt() {
        // A zero-length payload with size 0. It reads back as null, and the key id and flag
        // written after it still read correctly, so the stream stays aligned when the payload is
        // missing.
        AnalyticsEvent event = new AnalyticsEventImpl("s1", EventType.userEvent, "{}".getBytes(StandardCharsets.UTF_8),
                new BinaryPayload(new byte[0], 0), 7, "key-1", "uuid", "group", 4, "integration", true, null);

        AnalyticsEvent read = roundTrip(event);

        assertNull(read.getSnapshot());
        assertEquals("key-1", read.getKeyId());
        assertTrue(read.isEncrypted());
    }

    /** Without metadata only the light form crosses: the JSON as text, no key id, no payload when empty. */
    @Test
    public void lightEventRoundTripsWithoutMetadata() {
        // This constructor takes the JSON as a String. setAddMetadata(false) selects the light
        // form, which carries the JSON text, the session, the type and the counter.
        AnalyticsEvent event = new AnalyticsEventImpl("s2", EventType.debug, "{\"debug\":{}}", null, 3, null, null, 0, null);
        event.setAddMetadata(false);

        AnalyticsEvent read = roundTrip(event);

        assertEquals("s2", read.getSessionId());
        assertEquals(EventType.debug, read.getEventType());
        assertEquals("{\"debug\":{}}", read.getJson());
        assertEquals(3, read.getCounter());
        assertNull(read.getSnapshot());
        assertNull(read.getKeyId());
        assertFalse(read.isFullEvent());
    }

    /** An event without a session cannot be written. */
    @Test
    public void eventWithoutSessionIsRejected() {
        // The session id is null. The lambda both constructs ParcelableEvent and writes it, and
        // one of those two steps throws. The parcel is still recycled afterwards.
        AnalyticsEvent event = new AnalyticsEventImpl(null, EventType.userEvent, "{}", null, 1, null, null, 0, null);
        Parcel parcel = Parcel.obtain();
        try {
            assertThrows(IllegalArgumentException.class, () -> new ParcelableEvent(event).writeToParcel(parcel, 0));
        } finally {
            parcel.recycle();
        }
    }
}
