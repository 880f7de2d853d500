package unnamed;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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
            result.add(group.size() == 1 ? group.get(0) : batchOf(group));
        }
        return result;
    }

    public static boolean isPlain(AnalyticsEvent event) {
        BinaryPayload snapshot = event.getSnapshot();
        return !event.isEncrypted() && event.getNumEventsInBatch() == 0 && event.getJson() != null
                && (snapshot == null || snapshot.getSize() == 0);
    }

    public static AnalyticsEvent batchOf(List<AnalyticsEvent> group) {
        JSONArray array = new JSONArray();
        try {
            for (AnalyticsEvent event : group) {
                array.put(new JSONObject(event.getJson()));
            }
        } catch (JSONException e) {
            throw new WrappedException(e);
        }
        AnalyticsEvent first = group.get(0);
        Pair<String, EncryptionKey> key = DataEncoder.getEncoder().getKeyPair();
        return new AnalyticsEventImpl(first.getSessionId(), first.getEventType(), DataEncoder.getEncoder().encode(array.toString(), key.second), null,
                first.getCounter(), key.first, null, null, group.size(), first.getIntegrationId(), true, null);
    }
}
