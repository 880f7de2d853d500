/*
 * Splits a list of queued events for upload. Every plain AnalyticsEvent is grouped by session id,
 * in first-seen order because the map is a LinkedHashMap. A group of two or more becomes one
 * encrypted batch event that carries the group's JSON as an array. Events that are not plain come
 * first, in their original order, followed by one entry per session.
 */
package unnamed;

import android.util.Pair;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/**
 * The batch splitter of the event queue: a session's plain events (no snapshot, not encrypted, not
 * batched) become one batch event, the array of their JSON encrypted with the current key, uploaded
 * as one batch. Other events, and a session's single plain event, stay as they are.
 */
public class EventBatcher implements BatchSplitter {

    @Override
    public Collection<Event> split(List<Event> events) {
        List<Event> result = new ArrayList<>();
        Map<String, List<AnalyticsEvent>> bySession = new LinkedHashMap<>();
        for (Event event : events) {
            if (event instanceof AnalyticsEvent && isPlain((AnalyticsEvent) event)) {
                bySession.computeIfAbsent(((AnalyticsEvent) event).getSessionId(), s -> new ArrayList<>()).add((AnalyticsEvent) event);
            } else {
                result.add(event);
            }
        }
        for (List<AnalyticsEvent> group : bySession.values()) {
            // For example, A1, X, A2, B1 from sessions A and B, where X is not plain, come out as
            // X, a batch of A1 and A2, then B1.
            result.add(group.size() == 1 ? group.get(0) : batchOf(group));
        }
        return result;
    }

    /** Its JSON is read once: AnalyticsEventImpl keeps the bytes that getMetadata makes. */
    public static boolean isPlain(AnalyticsEvent event) {
        BinaryPayload snapshot = event.getSnapshot();
        return !event.isEncrypted() && event.getNumEventsInBatch() == 0 && event.getMetadata() != null
                && (snapshot == null || snapshot.getSize() == 0);
    }

    public static AnalyticsEvent batchOf(List<AnalyticsEvent> group) {
        StringJoiner array = new StringJoiner(",", "[", "]");
        for (AnalyticsEvent event : group) {
            // Each event's JSON bytes are decoded as UTF-8 and joined into an array such as
            // [{...},{...}]. isPlain has already ensured the bytes are non-null.
            array.add(new String(event.getMetadata(), StandardCharsets.UTF_8));
        }
        AnalyticsEvent first = group.get(0);
        DataEncoder encoder = DataEncoder.getEncoder();
        // The key pair is read once, so the key id stored with the batch belongs to the key used
        // to encode it.
        Pair<String, EncryptionKey> key = encoder.getKeyPair();
        // The new event reuses the first event's session id, type, counter and integration id, and
        // carries the encoded array, the key id and the group size.
        return new AnalyticsEventImpl(first.getSessionId(), first.getEventType(), encoder.encode(array.toString(), key.second), null,
                first.getCounter(), key.first, null, null, group.size(), first.getIntegrationId(), true, null);
    }
}
