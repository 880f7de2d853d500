/*
 * Tests the SQLite-backed KeyValueStore that EventStorageProvider creates, under Robolectric. Each
 * test builds a store whose configuration sets only maxBackupEvents, inserts AnalyticsEventImpl
 * events and reads them back through the store's queries. One test also opens the "reports" table
 * through DatabaseHelper to inspect a raw stored blob. decrypt reverses the store's encryption
 * with the encoder's current key, so stored bytes can be compared as plaintext.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

@RunWith(RobolectricTestRunner.class)
public class EventStorageProviderTest {

    private Context context;
    private DataEncoder encoder;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        encoder = DataEncoder.getEncoder();
    }

    /**
     * Each call makes a new provider on the same application context; maxBackupEvents is the only
     * configuration value set.
     */
    private KeyValueStore store(int maxBackupEvents) {
        Map<String, Object> values = new HashMap<>();
        values.put("maxBackupEvents", maxBackupEvents);
        return new EventStorageProvider(context, encoder, new ConfigWrapper(values, 0, ConfigManager.getInstance())).createStorage();
    }

    /**
     * Every event is a userEvent whose counter doubles as its id, with correlation "uuid-" plus
     * the counter and host ids {5, 6, 7}; the remaining arguments are fixed as null, 0 or false.
     */
    private static AnalyticsEvent event(String session, int counter, String json, BinaryPayload snapshot) {
        return new AnalyticsEventImpl(session, EventType.userEvent, json.getBytes(StandardCharsets.UTF_8), snapshot,
                counter, null, "uuid-" + counter, null, 0, null, false, new int[] {5, 6, 7});
    }

    /**
     * Expects the layout the store writes: a 12-byte GCM nonce, then ciphertext ending in a
     * 128-bit tag. It decrypts with the key held in the second half of the encoder's key pair.
     */
    private byte[] decrypt(byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, encoder.getKeyPair().second.key, new GCMParameterSpec(128, data, 0, 12));
        return cipher.doFinal(data, 12, data.length - 12);
    }

    /**
     * The store returns raw collections, so each item is cast to AnalyticsEvent to read its
     * counter.
     */
    private static List<Integer> counters(Iterable events) {
        List<Integer> counters = new ArrayList<>();
        for (Object event : events) {
            counters.add(((AnalyticsEvent) event).getCounter());
        }
        return counters;
    }

    /** Events are stored encrypted under the current key and read back by session and by ids, with their attributes. */
    @Test
    public void storesEncryptedAndReadsBackBySessionAndByIds() throws Exception {
        KeyValueStore store = store(500);
        List<Object> ids = new ArrayList<>();
        // The return value is the number of rows stored, and ids receives each event's counter in
        // insertion order, giving [1, 2, 1] across the two sessions.
        int stored = store.insertEventsCollectingIds(Arrays.asList(
                event("s1", 1, "{\"n\":1}", null),
                event("s1", 2, "{\"n\":2}", new BinaryPayload(new byte[] {4, 5, 6, 0}, 3)),
                event("s2", 1, "{\"n\":3}", null)), ids);

        assertEquals(3, stored);
        assertEquals(Arrays.asList(1, 2, 1), ids);
        SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT metadata FROM reports WHERE session=? AND counter=?", new String[] {"s1", "1"})) {
            assertTrue(cursor.moveToFirst());
            byte[] metadata = cursor.getBlob(0);
            // The metadata column must not hold the plain JSON bytes, yet decrypting it must give
            // that JSON back.
            assertFalse(Arrays.equals("{\"n\":1}".getBytes(StandardCharsets.UTF_8), metadata));
            assertEquals("{\"n\":1}", new String(decrypt(metadata), StandardCharsets.UTF_8));
        }

        // A limit of 1 returns only the event with counter 1 from session s1.
        Collection first = store.getBySessionWithLimit("s1", 1);
        assertEquals(Collections.singletonList(1), counters(first));
        AnalyticsEvent read = (AnalyticsEvent) store.getEventsByIds("s1", Collections.singletonList(2)).iterator().next();
        assertEquals(EventType.userEvent, read.getEventType());
        assertEquals(encoder.getKeyPair().first, read.getKeyId());
        assertEquals("uuid-2", read.getCorrelationUuid());
        // Host ids go in as {5, 6, 7} and come back as {5, 6}.
        assertArrayEquals(new int[] {5, 6}, read.getHostIds());
        assertTrue(read.isEncrypted());
        // The snapshot was stored as 4 bytes with a length of 3, and it decrypts to just {4, 5,
        // 6}.
        assertArrayEquals(new byte[] {4, 5, 6}, decrypt(read.getSnapshot().getData()));
        assertEquals(Arrays.asList("s1", "s2"), toList(store.getAllSessions()));
    }

    private static List<Object> toList(Iterable items) {
        List<Object> list = new ArrayList<>();
        for (Object item : items) {
            list.add(item);
        }
        return list;
    }

    /** Past maxBackupEvents, twice the overflow is deleted, oldest first. */
    @Test
    public void trimsOldestRowsPastMaxBackupEvents() throws Exception {
        // With a limit of 3, the fourth insert overflows by 1, so twice that, 2 rows, are deleted
        // oldest first: counters 1 and 2 go and 3 and 4 remain. The insert itself still reports 1
        // row stored.
        KeyValueStore store = store(3);
        for (int counter = 1; counter <= 3; counter++) {
            store.insertEvents(Collections.singletonList(event("s1", counter, "{}", null)));
            // Pausing between inserts keeps the rows' times apart, so the oldest-first order has
            // no ties.
            Thread.sleep(5);
        }

        assertEquals(1, store.insertEvents(Collections.singletonList(event("s1", 4, "{}", null))));

        assertEquals(Arrays.asList(3, 4), counters(store.getBySession("s1")));
    }

    /** Stored events that were read again are deleted by session and counter; a session and everything can be cleared. */
    @Test
    public void deletesEventsSessionsAndEverything() {
        KeyValueStore store = store(500);
        store.insertEvents(Arrays.asList(event("s1", 1, "{}", null), event("s1", 2, "{}", null),
                event("s2", 1, "{}", null), event("s3", 1, "{}", null)));

        // deleteEvents takes events read back from the store; deleting the one with counter 1
        // leaves counter 2 in s1.
        assertTrue(store.deleteEvents(store.getBySessionWithLimit("s1", 1)));
        assertEquals(Collections.singletonList(2), counters(store.getBySession("s1")));
        assertTrue(store.deleteSession("s2"));
        // A session with no rows left reads back as null, not as an empty collection.
        assertNull(store.getBySession("s2"));
        assertFalse(store.isEmpty());
        assertTrue(store.clearAll());
        assertTrue(store.isEmpty());
    }
}
