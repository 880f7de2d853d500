/*
 * Runs the HTTP client against a local CollectionServer, started fresh for each test on a free
 * port and stopped afterwards. URLs come from UrlBuilder. Request headers come from an anonymous
 * RequestHeaders that gives a fixed session key, a cookie and a compression flag. The server
 * records what it received, so each test can check what was actually sent. The tests cover a GET
 * with query parameters, a gzipped POST whose response carries a node id and tokens, and a POST to
 * a stopped server.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import stubs.server.CollectionServer;

public class HttpClientTest {
    CollectionServer server;
    /**
     * Shared client built with two nulls; the POST test builds its own so that it can collect
     * tokens.
     */
    final HttpClient client = new HttpClient(null, null);
    final UrlBuilder urls = new UrlBuilder();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; server.url() then gives the address to use.
        server = new CollectionServer(0).start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Builds request headers: always session key "key-1", plus the given cookie value and whether
     * the body should be compressed.
     */
    static HttpClient.RequestHeaders cookies(String cookie, boolean compressed) {
        return new HttpClient.RequestHeaders() {
            public String getSessionKey() {
                return "key-1";
            }

            public String value() {
                return cookie;
            }

            public boolean isCompressed() {
                return compressed;
            }
        };
    }

    /** A GET sends its params as the query and the cookie; a missing configuration answers 404. */
    @Test
    public void getsConfigurationWithQueryAndCookie() {
        server.putConfig("app-1", "{\"useRpc\":true}");
        // LinkedHashMap keeps insertion order, so the query string can be compared exactly.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("os", "android");
        params.put("v", "7 2");

        // The base URL here ends in a slash, yet the recorded path below has no doubled slash;
        // only app-1's config is stored, and the second request, built by buildKeyConfigUrl, is
        // expected to get 404.
        HttpClient.HttpResponse found = client.get(urls.buildConfigUrl(server.url() + "/", "app-1"), cookies("CLSTYPE=c", false), params);
        HttpClient.HttpResponse missing = client.get(urls.buildKeyConfigUrl(server.url(), "app-1"), cookies("CLSTYPE=d", false), null);

        assertEquals(200, found.getStatusCode());
        assertEquals("{\"useRpc\":true}", found.getBody());
        assertEquals(404, missing.getStatusCode());
        CollectionServer.Request request = server.received().get(0);
        assertEquals("/app-1/config", request.path);
        // The space in "7 2" is form-encoded as +, and parameters appear in the map's insertion
        // order.
        assertEquals("os=android&v=7+2", request.query);
        assertEquals("CLSTYPE=c", request.header("Cookie"));
        // The session key travels in its own header, named by HttpClient.SESSION_KEY_HEADER.
        assertEquals("key-1", request.header(HttpClient.SESSION_KEY_HEADER));
    }

    /**
     * A compressed POST arrives gzipped with its headers; the answer names the node, its tokens reach
     * the listener as the main host's, and the counters grow.
     */
    @Test
    public void postsUploadAndReadsNodeIdAndTokens() {
        byte[] body = "{\"event\":1}".getBytes(StandardCharsets.UTF_8);
        // Counters passed to post; the test only requires that the count grows after the upload.
        CounterPair counters = new CounterPair();
        // Hit number 3 and a null fourth argument; the server later reports this request as kind
        // json with hit 3.
        String url = urls.buildJsonUrl(server.url(), "app-1", "s-1", null, 3);
        server.putConfig("app-1", "{}");
        Map<String, Object> tokens = new HashMap<>();
        // The client stores tokens found in the response into this map through the test double,
        // keyed by role.
        HttpClient client = new HttpClient(null, TestDoubles.tokens(tokens));

        HttpClient.HttpResponse response = client.post(url, body,
                Collections.singletonMap("X-Acme-Client-Key", "k1"), cookies("CLSTYPE=a", true), counters);

        assertTrue(response.isSuccessful());
        assertEquals(server.nodeId, response.getNodeId());
        CollectionServer.Request request = server.received().get(0);
        assertEquals("json", request.kind);
        assertEquals(3, request.hit);
        // The server decodes the gzip body, so the bytes it records equal the original JSON.
        assertArrayEquals(body, request.body);
        assertEquals("gzip", request.header("Content-Encoding"));
        assertEquals("k1", request.header("X-Acme-Client-Key"));
        assertTrue(counters.count > 0);
        // The primary entry holds the config-version token, and the auth entry equals the tokens
        // the server keeps for session s-1.
        assertEquals(Collections.singletonMap("_cls_cfgver", "1"), tokens.get("primary"));
        assertEquals(server.sessionTokens.get("s-1"), tokens.get("auth"));
    }

    /** With no server to answer, the status is -1 and the body holds the error. */
    @Test
    public void unreachableServerGivesMinusOne() {
        String url = urls.buildBatchUrl(server.url(), "app-1", "s-1", "n1");
        // The URL is built before the stop, so it points at a port nobody listens on.
        server.stop();

        // Null extra headers and null counters are accepted.
        HttpClient.HttpResponse response = client.post(url, new byte[] {1}, null, cookies("CLSTYPE=a", false), null);

        // A failed connection gives status -1, reports no success and carries no node id.
        assertEquals(-1, response.getStatusCode());
        assertFalse(response.isSuccessful());
        assertNull(response.getNodeId());
    }
}
