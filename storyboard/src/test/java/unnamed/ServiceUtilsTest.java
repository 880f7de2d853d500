/*
 * Runs ServiceUtils against a local CollectionServer to check uploads end to end. setUp starts the
 * server on port 0, so the system picks a free port, and points mainHost at it. It builds the
 * transport through ServiceConfigFactory with a lookup in which id 15 gives a token listener that
 * writes into tokens and every other id gives DataEncoder's encoder. tearDown stops the server
 * after every test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.server.CollectionServer;

@RunWith(RobolectricTestRunner.class)
public class ServiceUtilsTest {
    CollectionServer server;
    final Map<String, Object> tokens = new HashMap<>();
    ServiceUtils service;

    @Before
    public void setUp() throws Exception {
        server = new CollectionServer(0).start();
        Map<String, Object> settings = new HashMap<>();
        settings.put("appId", "app-1");
        settings.put("mainHost", server.url());
        TokenListener listener = TestDoubles.tokens(tokens);
        ServiceLocator services = id -> id == 15 ? listener : DataEncoder.getEncoder();
        service = ServiceUtils.create(RuntimeEnvironment.getApplication(),
                ServiceConfigFactory.create(TestDoubles.settings(settings), services));
    }

    @After
    public void tearDown() {
        // Stops the server so its port is freed between tests.
        server.stop();
    }

    /**
     * A work request's events go up through the transport ServiceConfigFactory builds: an event's
     * JSON and then its snapshot, a pre-built batch as a batch; the answer's tokens reach the token
     * listener, and the result counts the events and bytes.
     */
    @Test
    public void uploadsWorkRequest() {
        server.putConfig("app-1", "{}");
        // The event carries the JSON text, a 4-byte payload with 3 given as its length, and hit 5;
        // the snapshot body is IV_LENGTH plus 3 plus 16 bytes, so only the first 3 payload bytes
        // are encoded.
        AnalyticsEvent event = new AnalyticsEventImpl("s-1", EventType.userEvent, "{\"a\":1}",
                new BinaryPayload(new byte[] {1, 2, 3, 0}, 3), 5, null, null, 0, null);
        // The batch is the 5 raw bytes of [1,2] with a count of 2, which shows up as CLSBATCH=2 in
        // the Cookie header.
        AnalyticsEvent batch = new AnalyticsEventImpl("s-1", EventType.userEvent, "[1,2]".getBytes(StandardCharsets.UTF_8),
                null, 6, "k1", null, null, 2, null, true, null);

        ResultStatus result = service.execute(new ConfigHolder(0, Arrays.asList(event, batch)));

        assertTrue(result.isSuccess());
        // Three requests but two completed events: the JSON and screenshot uploads belong to one
        // event and the batch to the other.
        assertEquals(2, result.getCompletedEvents());
        List<CollectionServer.Request> received = server.received();
        assertEquals(Arrays.asList("json", "screenshot", "batch"),
                Arrays.asList(received.get(0).kind, received.get(1).kind, received.get(2).kind));
        assertEquals(5, received.get(1).hit);
        assertEquals(DataEncoder.IV_LENGTH + 3 + 16, received.get(1).body.length);
        assertTrue(received.get(2).header("Cookie").contains("CLSBATCH=2"));
        // The size is at least the two event bodies plus the 5-byte batch body.
        assertTrue(result.getSize() >= received.get(0).body.length + received.get(1).body.length + 5);
        // From the answer, primary holds the config version cookie and auth holds the server's
        // session token for s-1.
        assertEquals(Collections.singletonMap("_cls_cfgver", "1"), tokens.get("primary"));
        assertEquals(server.sessionTokens.get("s-1"), tokens.get("auth"));
    }

    /** The first upload that fails ends the request, which fails with the events completed before it. */
    @Test
    public void stopsAtFailedUpload() {
        // Every request gets status 500.
        server.forcedStatus = 500;
        AnalyticsEvent event = new AnalyticsEventImpl("s-1", EventType.userEvent, "{}", null, 1, null, null, 0, null);

        // The same event is listed twice; the first upload fails, so only one request reaches the
        // server and no event is counted.
        ResultStatus result = service.execute(new ConfigHolder(0, Arrays.asList(event, event)));

        assertFalse(result.isSuccess());
        assertEquals(0, result.getCompletedEvents());
        assertNotNull(result.getErrorMessage());
        assertEquals(1, server.received().size());
    }
}
