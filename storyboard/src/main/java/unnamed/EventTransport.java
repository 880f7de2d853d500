/*
 * Contract for every network call to the collection server. Each upload reports its outcome as a
 * boolean rather than an exception, while the two configuration fetches declare ConnectException
 * and NoConfigException.
 */
package unnamed;

import java.net.ConnectException;
import java.util.Map;
import java.util.UUID;

/**
 * The SDK's calls to the collection server: the configuration fetches, and the uploads of JSON
 * events (encoded here, or already encoded as stored metadata), screenshots and pre-built batches.
 * Each upload returns whether the server took it; counters (may be null) count what was sent.
 */
public interface EventTransport {
    /** The app's configuration; NoConfigException when the server has none. */
    String fetchAppConfiguration(Map params) throws ConnectException, NoConfigException;

    /**
     * Takes no parameters, unlike fetchAppConfiguration, and can throw the same NoConfigException.
     */
    String fetchKeyConfiguration() throws ConnectException, NoConfigException;

    /**
     * payload is already encoded, so no JSON is built here; eventType names the category the event
     * is sent under.
     */
    boolean sendMetadata(byte[] payload, String sessionId, int hitId, EventType eventType, String apiKey,
                         UUID correlationId, String groupKey, CounterPair counters, String integrationId,
                         boolean isSessionConfig);

    boolean sendJson(String json, String sessionId, int hitId, EventType eventType, UUID correlationId,
                     String groupKey, CounterPair counters, String integrationId);

    /** type 0 for JSON events, 1 for screenshots; useSSL sends to the main host, else the secondary. */
    boolean sendBatch(byte[] batch, String sessionId, int itemsCount, String apiKey, int type,
                      CounterPair counters, String integrationId, boolean useSSL);

    /**
     * Sends raw bytes with no event type or apiKey.
     */
    boolean sendData(byte[] data, String sessionId, int hitId, UUID correlationId, CounterPair counters,
                     String integrationId);

    boolean sendScreenshot(byte[] data, String sessionId, int hitId, String apiKey, UUID correlationId,
                           CounterPair counters, String integrationId);
}
