/*
 * Executes one work request by walking its items in order and uploading each AnalyticsEvent
 * through the EventTransport. One CounterPair is shared by every send, so the byte count covers
 * the whole request. Items that are not events are skipped with a warning, and the first failed
 * upload ends the loop.
 */
package unnamed;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * Runs the upload service's work requests: uploads each AnalyticsEvent of a request through the
 * transport (a pre-built batch as a batch; otherwise its JSON, then its snapshot) and stops at the
 * first upload that fails. The result counts the events completed, the bytes sent and the time.
 */
public class ServiceUtils {
    public static final Logger LOG = LoggerFactory.getLogger(ServiceUtils.class);

    public final Context context;
    public final EventTransport transport;

    public ServiceUtils(Context context, EventTransport transport) {
        this.context = context;
        this.transport = transport;
    }

    public static ServiceUtils create(Context context, EventTransport transport) {
        return new ServiceUtils(context, transport);
    }

    public ResultStatus execute(ConfigHolder request) {
        long start = System.currentTimeMillis();
        CounterPair counters = new CounterPair();
        int completed = 0;
        String error = null;
        for (Object item : request.getEvents()) {
            if (!(item instanceof AnalyticsEvent)) {
                // Skipped items count neither as completed nor as failures.
                LOG.log('w', "Skipping %s, not an analytics event", item);
                continue;
            }
            AnalyticsEvent event = (AnalyticsEvent) item;
            if (!upload(event, counters)) {
                error = "Upload failed for event " + event.getCounter() + " of session " + event.getSessionId();
                // Later events are not attempted, so completedEvents shows how far the request
                // got; a failure on the third event leaves it at 2.
                break;
            }
            completed++;
        }
        ResultStatus result = new ResultStatus(error == null);
        result.completedEvents = completed;
        result.size = (int) counters.count;
        result.duration = (int) (System.currentTimeMillis() - start);
        result.errorMessage = error;
        return result;
    }

    public final boolean upload(AnalyticsEvent event, CounterPair counters) {
        String session = event.getSessionId();
        int hit = event.getCounter();
        UUID correlation = toUuid(event.getCorrelationUuid());
        // An event carrying a batch count is sent whole with sendBatch, and its snapshot is never
        // sent.
        if (event.getNumEventsInBatch() > 0) {
            return transport.sendBatch(event.getMetadata(), session, event.getNumEventsInBatch(), event.getKeyId(), 0,
                    counters, event.getIntegrationId(), true);
        }
        // Encrypted events go out as metadata bytes with their key id. Plain events go out as JSON
        // text, falling back to the metadata decoded as UTF-8 when no JSON was kept.
        boolean sent = event.isEncrypted()
                ? transport.sendMetadata(event.getMetadata(), session, hit, event.getEventType(), event.getKeyId(),
                        correlation, event.getGroupKey(), counters, event.getIntegrationId(), false)
                : transport.sendJson(event.getJson() != null ? event.getJson() : new String(event.getMetadata(), StandardCharsets.UTF_8),
                        session, hit, event.getEventType(), correlation, event.getGroupKey(), counters, event.getIntegrationId());
        BinaryPayload snapshot = event.getSnapshot();
        // The snapshot is sent only after the main part succeeded, and only when it has data and a
        // positive size.
        if (sent && snapshot != null && snapshot.getData() != null && snapshot.getSize() > 0) {
            // Only the first getSize() bytes are copied, since the data array can be longer than
            // its content.
            byte[] bytes = Arrays.copyOf(snapshot.getData(), snapshot.getSize());
            sent = event.isEncrypted()
                    ? transport.sendScreenshot(bytes, session, hit, event.getKeyId(), correlation, counters, event.getIntegrationId())
                    : transport.sendData(bytes, session, hit, correlation, counters, event.getIntegrationId());
        }
        return sent;
    }

    /**
     * A null id or a string that is not a UUID yields null instead of failing the upload.
     */
    public static UUID toUuid(String value) {
        try {
            return value == null ? null : UUID.fromString(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
