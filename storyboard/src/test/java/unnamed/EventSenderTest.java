/*
 * Runs EventSender against a local CollectionServer stub under Robolectric and checks the path,
 * query, cookie, headers and body of every request it makes. setUp starts the server and points
 * both hosts at it, with the secondary host under "/second"; tearDown stops it. The settings map
 * reaches the sender through TestDoubles.settings, so a value the sender writes back, such as
 * nodeId, can be read straight from the map.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import stubs.server.CollectionServer;

@RunWith(RobolectricTestRunner.class)
public class EventSenderTest {
    CollectionServer server;
    final Map<String, Object> settings = new HashMap<>();
    EventSender sender;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and server.url() reports the one chosen.
        server = new CollectionServer(0).start();
        settings.put("appId", "app-1");
        settings.put("sessionId", "s-1");
        settings.put("mainHost", server.url());
        // The secondary host differs only by its "/second" path prefix, which is how the batch
        // request can be told apart below.
        settings.put("secondaryHost", server.url() + "/second");
        settings.put("userProperties", new JSONObject().put("CUID", "u7"));
        // The last argument comes back as the HttpClient.SESSION_KEY_HEADER header value, asserted
        // in the upload test.
        sender = new EventSender(new HttpClient(null, null), TestDoubles.settings(settings), new UrlBuilder(),
                DataEncoder.getEncoder(), "session-key");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Passes only if the chosen fetch throws NoConfigException. A returned string fails the test
     * and shows what came back. keys picks the key configuration over the app configuration.
     */
    static void assertNoConfig(EventTransport transport, boolean keys) throws Exception {
        try {
            String config = keys ? transport.fetchKeyConfiguration() : transport.fetchAppConfiguration(null);
            fail("got " + config);
        } catch (NoConfigException expected) {
        }
    }

    /** The configurations come back as served; 404 or an empty one means none; other answers fail to connect. */
    @Test
    public void fetchesConfigurations() throws Exception {
        server.putConfig("app-1", "{\"useRpc\":false}");
        // An empty key configuration is served, and the sender reports it as no configuration.
        server.putKeyConfig("app-1", "");

        assertEquals("{\"useRpc\":false}", sender.fetchAppConfiguration(Collections.singletonMap("v", "7")));
        assertNoConfig(sender, true);
        // With the stored configurations cleared, the app configuration fetch also ends in
        // NoConfigException.
        server.configs.clear();
        assertNoConfig(sender, false);
        // Forcing status 503 shows that other error answers surface as ConnectException, with the
        // code in the message.
        server.forcedStatus = 503;
        try {
            sender.fetchAppConfiguration(null);
            fail();
        } catch (ConnectException expected) {
            assertTrue(expected.getMessage().contains("503"));
        }
        // Once the server is stopped, nothing listens, so the key fetch fails to connect as well.
        server.stop();
        try {
            sender.fetchKeyConfiguration();
            fail();
        } catch (ConnectException expected) {
        }

        // The first recorded request is the app configuration fetch; its query v=7 comes from the
        // map passed to fetchAppConfiguration.
        CollectionServer.Request config = server.received().get(0);
        assertEquals("/app-1/config", config.path);
        assertEquals("v=7", config.query);
        // The configuration cookie carries hit id 0 and CLSTYPE=c, while the key configuration
        // request that follows carries CLSTYPE=d.
        assertEquals("_cls_s=s-1; CLSAPPID=app-1; CLSMOBILESID=s-1; CLSHITID=0; CLSEVENT=configuration;CLSTYPE=c;CUID=u7", config.header("Cookie"));
        assertTrue(server.received().get(1).header("Cookie").contains("CLSTYPE=d"));
    }

    /**
     * JSON events and screenshots go encoded to the main host with their cookies and headers, a batch's
     * answer names the node that later uploads address, and a correlation id stays with its request.
     */
    @Test
    public void uploadsEventsScreenshotsAndBatches() {
        // The key id is the first half of the encoder's key pair. It is sent as X-Acme-Client-Key
        // and is also handed to sendBatch.
        String keyId = DataEncoder.getEncoder().getKeyPair().first;
        UUID correlation = UUID.randomUUID();

        // Per the asserts, 3 becomes both the path segment and CLSHITID, "g1" the group header and
        // "i9" CLSINTEGRID. The cookie still names CLSEVENT=userEvent for this clickMap event.
        assertTrue(sender.sendJson("{\"a\":1}", "s-1", 3, EventType.clickMap, correlation, "g1", null, "i9"));
        assertTrue(sender.sendBatch("[1,2]".getBytes(StandardCharsets.UTF_8), "s-1", 2, keyId, 0, null, null, false));
        assertTrue(sender.sendData(new byte[] {1, 2, 3}, "s-1", 4, null, null, null));

        List<CollectionServer.Request> received = server.received();
        CollectionServer.Request json = received.get(0);
        assertEquals("/app-1/s-1/json/3", json.path);
        assertEquals("_cls_s=s-1; CLSAPPID=app-1; CLSMOBILESID=s-1; CLSHITID=3; CLSEVENT=userEvent;CLSTYPE=a;CLSINTEGRID=i9", json.header("Cookie"));
        assertEquals(keyId, json.header("X-Acme-Client-Key"));
        assertEquals(correlation.toString(), json.header("X-Acme-Correlation-UUID"));
        assertEquals("g1", json.header("X-Acme-Group-Key"));
        assertEquals("session-key", json.header(HttpClient.SESSION_KEY_HEADER));
        // The body differs from the JSON bytes, so the payload was encoded before it was sent.
        assertFalse(Arrays.equals("{\"a\":1}".getBytes(StandardCharsets.UTF_8), json.body));

        CollectionServer.Request batch = received.get(1);
        // The batch goes to the secondary host with no hit number in its path. Its cookie uses its
        // own field order, with CLSBATCH taken from the count argument 2, and its body arrives
        // exactly as given.
        assertEquals("/second/app-1/s-1/batch", batch.path);
        assertEquals("CLSAPPID=app-1;CLSMOBILESID=s-1;_cls_s=s-1;CLSTYPE=a;CLSBATCH=2;CLSVER=3", batch.header("Cookie"));
        assertEquals("[1,2]", new String(batch.body, StandardCharsets.UTF_8));
        // The node id the server returns for the batch is written into the shared settings map as
        // "nodeId".
        assertEquals(server.nodeId, settings.get("nodeId"));

        CollectionServer.Request screenshot = received.get(2);
        assertEquals("screenshot", screenshot.kind);
        // The screenshot sent afterwards addresses that node through its query. It carries hit 4
        // and CLSTYPE=s, and has no correlation header because none was passed.
        assertEquals("node=" + server.nodeId, screenshot.query);
        assertTrue(screenshot.header("Cookie").contains("CLSHITID=4; CLSEVENT=userEvent;CLSTYPE=s"));
        assertNull(screenshot.header("X-Acme-Correlation-UUID"));
    }
}
