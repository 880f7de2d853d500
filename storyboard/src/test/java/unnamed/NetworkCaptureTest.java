/*
 * Starts an HTTP server on the loopback address that reads each request body and answers with the
 * same JSON every time. Paths starting with "/missing" get status 404 and all others 200. Captured
 * exchanges go to sender, which adds each event to sent. onlyMetric requires exactly one
 * "rawCapture" event and returns its metric. The java.net test installs hooks into URL's shared
 * handler map, so unhook runs after every test to put the wrapped handlers back. The OkHttp test
 * adds its interceptor to a single client.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Exchanges with a server on this machine are captured through the java.net hooks and the OkHttp interceptor. */
@RunWith(RobolectricTestRunner.class)
public class NetworkCaptureTest {

    /**
     * 38 bytes long: a cap of 16 bytes truncates it, while a cap of 100 keeps it whole.
     */
    static final String REPLY = "{\"token\":\"0123456789abcdef0123456789\"}";

    private final List<EventData> sent = new ArrayList<>();
    private final EventRouter sender = TestDoubles.eventSink(EventRouter.EventType.PayLoad, sent);
    private HttpServer server;
    private String base;

    static RemoteConfig2 config(String json) throws Exception {
        return new ConfigWrapper(JsonUtils.parseJson(json), 0, ConfigManager.getInstance());
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The request body is read in full before the reply is sent.
            exchange.getRequestBody().readAllBytes();
            byte[] reply = REPLY.getBytes();
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The reply length is given up front, before the body is written.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/missing") ? 404 : 200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopServerAndUnhook() throws Exception {
        server.stop(0);
        unhook();
    }

    /** Puts the handlers that the hooks wrapped back into URL's map. */
    static void unhook() throws Exception {
        // Reads URL's static map of protocol handlers by reflection, using the field name kept in
        // PerformanceMonitor.
        Field field = URL.class.getDeclaredField(PerformanceMonitor.STREAM_HANDLERS_FIELD);
        field.setAccessible(true);
        Map<String, URLStreamHandler> handlers = (Map<String, URLStreamHandler>) field.get(null);
        for (String protocol : new String[] {"http", "https"}) {
            // Only an interceptor is replaced by its delegate, so running this when no hooks are
            // installed leaves the map as it was.
            if (handlers.get(protocol) instanceof UrlHookManager.UrlStreamHandlerInterceptor) {
                handlers.put(protocol, ((UrlHookManager.UrlStreamHandlerInterceptor) handlers.get(protocol)).getDelegate());
            }
        }
    }

    private HttpRequestMetric onlyMetric() {
        assertEquals(1, sent.size());
        assertEquals("rawCapture", sent.get(0).name);
        return (HttpRequestMetric) sent.get(0).data.get("rawhttp");
    }

    /** With the hooks installed, a java.net exchange that the rules accept is sent, bodies cut at the size cap; others are not. */
    @Test
    public void urlConnectionExchangeIsCaptured() throws Exception {
        // One filtering rule: only status 200 is captured, payloads are cut to 16 bytes, and URLs
        // matching "/private" are excluded.
        RemoteConfig2 config = config("{\"rawCapture\":{\"filteringRules\":[{\"statusCodes\":[200],\"maxPayLoadSize\":16,"
                + "\"urlRegexToExclude\":[\"/private\"]}]}}");
        ConfigSource features = new ConfigSource();
        features.onConfig(config);
        UrlHookManager hooks = new UrlHookManager(new PerformanceMonitor());
        // The hooks get their dependencies by numeric id from this lookup, and any id not listed
        // gets null.
        hooks.onEvent(id -> id == 4 ? sender : id == 10 ? TestDoubles.immediateScheduler() : id == 11 ? config : id == 12 ? features : null);

        // Once the hooks are installed, https URLs also open a filtered connection type.
        assertTrue(new URL(base.replace("http:", "https:") + "/echo").openConnection() instanceof FilteredHttpsConnection);
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/echo?q=1").openConnection();
        assertTrue(connection instanceof FilteredHttpConnection);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("X-Test", "yes");
        // The request body has to be written before the response is read.
        try (OutputStream out = connection.getOutputStream()) {
            out.write("{\"name\":\"value\"}".getBytes());
        }
        try (InputStream in = connection.getInputStream()) {
            assertArrayEquals(REPLY.getBytes(), in.readAllBytes());
        }

        HttpRequestMetric metric = onlyMetric();
        assertEquals(base + "/echo?q=1", metric.getUrl());
        assertEquals("POST", metric.getMethod());
        assertEquals(200, metric.getStatusCode());
        // This connection reports protocol 1, while the OkHttp exchange below reports 2.
        assertEquals(1, metric.getProtocol());
        assertTrue(metric.getDuration() >= 0);
        // Request header names are lower-cased in the capture, while the response header at the
        // next check keeps its case.
        assertEquals(List.of("yes"), metric.getRequest().getHeaders().get("x-test"));
        assertArrayEquals("{\"name\":\"value\"}".getBytes(), metric.getRequest().getPayload());
        assertEquals(List.of("application/json"), metric.getResponse().getHeaders().get("Content-Type"));
        // The response payload is cut to its first 16 bytes, while the payload size still records
        // all 38 and the truncated flag is set.
        assertArrayEquals(REPLY.substring(0, 16).getBytes(), metric.getResponse().getPayload());
        assertEquals(REPLY.length(), metric.getResponse().getPayloadSize());
        assertTrue(metric.getResponse().isTruncated());

        // "/private/echo" matches the exclusion pattern and "/missing" answers 404, which the
        // status rule rejects, so neither adds an event.
        for (String path : new String[] {"/private/echo", "/missing"}) {
            HttpURLConnection other = (HttpURLConnection) new URL(base + path).openConnection();
            other.getResponseCode();
            other.disconnect();
        }
        assertEquals(1, sent.size());
    }

    /** Through an OkHttp client with the interceptor added, the exchange is sent and the app still reads the whole body. */
    @Test
    public void okHttpExchangeIsCaptured() throws Exception {
        // okhttpCapture turns on capture through the interceptor; with no filtering rules here,
        // the 404 exchange is still captured.
        RemoteConfig2 config = config("{\"okhttpCapture\":true,\"rawCapture\":{\"maxPayLoadSize\":100}}");
        ConfigSource features = new ConfigSource();
        features.onConfig(config);
        // The interceptor is given the sender, config and features directly instead of looking
        // them up by id.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new HttpCaptureInterceptor(sender, config, features)).build();

        Request request = new Request.Builder().url(base + "/missing/item")
                .post(RequestBody.create("{\"id\":7}", MediaType.get("application/json"))).build();
        try (Response response = client.newCall(request).execute()) {
            // The app still reads the whole body after the interceptor has captured it.
            assertEquals(REPLY, response.body().string());
        }

        HttpRequestMetric metric = onlyMetric();
        assertEquals(base + "/missing/item", metric.getUrl());
        assertEquals("POST", metric.getMethod());
        assertEquals(404, metric.getStatusCode());
        assertEquals(2, metric.getProtocol());
        // The captured request headers include Host as the bare name, without the port.
        assertEquals(List.of("localhost"), metric.getRequest().getHeaders().get("Host"));
        assertArrayEquals("{\"id\":7}".getBytes(), metric.getRequest().getPayload());
        assertArrayEquals(REPLY.getBytes(), metric.getResponse().getPayload());
        assertFalse(metric.getResponse().isTruncated());
        // Serialized with a cap of 100, the payload size still reports all 38 bytes of the reply.
        JSONObject json = new NetworkEventPayload(metric, 100).toJsonObject();
        assertEquals(404, json.getInt("statusCode"));
        assertEquals(REPLY.length(), json.getJSONObject("response").getInt("payloadSize"));
    }
}
