/*
 * Runs the service client end to end under Robolectric against a local CollectionServer. setUp
 * starts the server on a free port, registers an empty config for app-1 and points the settings at
 * the server. It also wires proxies that count cache invalidations and record session-listener
 * calls, then waits for the client to bind. Each test sends events and reads the outcome from one
 * shared queue that every callback, listener and hook writes into. tearDown calls onQueueDepleted
 * on the client before stopping the server.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.app.Service;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import stubs.server.CollectionServer;

@RunWith(RobolectricTestRunner.class)
public class ClarisiteServiceClientTest {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, Object> settings = new HashMap<>();
    /**
     * Collects successes, failures, session-listener method names and the "breach" marker in
     * arrival order, so tests read results in the order they happened.
     */
    final BlockingQueue<Object> outcomes = new LinkedBlockingQueue<>();
    final ResultCallback callback = new ResultCallback() {
        public void onSuccess(Object result) {
            outcomes.add(result);
        }

        public void onFailure(Object error) {
            outcomes.add(error);
        }
    };
    /**
     * A one-element array, so the lambda in the ResultFactory proxy can increment a count that the
     * tests read afterwards. A local int could not be changed from inside a lambda.
     */
    final int[] invalidations = {0};
    CollectionServer server;
    ClarisiteServiceClient client;

    /**
     * Builds a dynamic proxy for an interface that sends every method call to the handler, so one
     * lambda can supply each of the client's collaborators.
     */
    static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, handler));
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port, and url() below feeds that port into mainHost.
        server = new CollectionServer(0).start();
        server.putConfig("app-1", "{}");
        settings.put("appId", "app-1");
        settings.put("mainHost", server.url());
        ConfigSource features = new ConfigSource();
        features.onConfig(new ConfigWrapper(Collections.singletonMap("threadExecutor", true), 0, ConfigManager.getInstance()));
        ServiceMetadataProvider plugin = new ServiceMetadataProvider(app, Service.class, new HashMap(), features);
        // Every call on this factory returns a ConfigCache whose single method increments
        // invalidations. This is how the upload test counts one invalidation for a new session.
        ResultFactory tasks = proxy(ResultFactory.class, (p, m, a) -> (ResultFactory.ConfigCache) () -> invalidations[0]++);
        // Always reports a new session, which is the case that makes the client invalidate the
        // cached configuration after an upload.
        SessionState newSession = new SessionState() {
            public boolean isNewSession() {
                return true;
            }

            public String getConfigVersion() {
                return "0";
            }
        };
        // Returns null for every call, so nothing is ever scheduled through it.
        TaskScheduler idle = proxy(TaskScheduler.class, (p, m, a) -> null);
        SessionListener listener = proxy(SessionListener.class, (p, m, a) -> outcomes.add(m.getName()));
        // The last argument is a hook that puts "breach" into outcomes whenever the client calls
        // it.
        client = new ClarisiteServiceClient(app, TestDoubles.settings(settings), plugin, tasks, newSession, idle, listener, () -> outcomes.add("breach"));
        // Binding happens asynchronously. This waits at most 100 × 50 ms, about five seconds, and
        // goes on even if the client never binds.
        for (int i = 0; i < 100 && !client.isBound(); i++) {
            Thread.sleep(50);
        }
    }

    @After
    public void tearDown() {
        client.onQueueDepleted();
        server.stop();
    }

    ResultReader nextResult() throws InterruptedException {
        // poll returns null after 20 seconds with no outcome, and the test then fails with a
        // NullPointerException at its first getter.
        return (ResultReader) outcomes.poll(20, TimeUnit.SECONDS);
    }

    /**
     * Events sent by the client go in process through BundleService, ServiceRequestHandler and
     * WorkRequestService to the server; the result comes back to the request's callback, and the
     * server's tokens and clse to the settings (a new session drops the config version and
     * invalidates the cached configuration). A second request of a type still pending is refused.
     */
    @Test
    public void uploadsEventsThroughTheServiceChannel() throws Exception {
        assertTrue(client.bundleFactory instanceof BundleService);
        CountDownLatch hold = new CountDownLatch(1);
        ((BundleService) client.bundleFactory).executor.submit(() -> hold.await(10, TimeUnit.SECONDS));
        List<AnalyticsEvent> events = Collections.singletonList(
                new AnalyticsEventImpl("s-1", EventType.userEvent, "{\"a\":1}", null, 4, null, null, 0, null));

        client.sendEvents(events, callback);
        try {
            // A second send of the same request type while the first is pending is refused.
            // Callback 0 remains registered for the first request.
            client.sendEvents(events, callback);
            fail();
        } catch (RejectedExecutionException expected) {
            assertTrue(client.hasPendingCallback(0));
        }
        // Releasing the latch lets the queued upload run and its result reach outcomes.
        hold.countDown();
        ResultReader result = nextResult();

        assertTrue(result.getBoolean("result"));
        assertEquals(1, result.getInt("completedEvents"));
        assertFalse(client.hasPendingCallback(0));
        CollectionServer.Request upload = server.received().get(0);
        // The path is built from the app id, the session id, "json" and the event counter 4.
        assertEquals("/app-1/s-1/json/4", upload.path);
        // The token the server issued for s-1 ends up under clse. updateTokens holds an empty map
        // and true. The new session caused exactly one invalidation.
        assertEquals(server.sessionTokens.get("s-1"), settings.get("clse"));
        assertEquals(Arrays.asList(Collections.emptyMap(), true), settings.get("updateTokens"));
        assertEquals(1, invalidations[0]);
    }

    /** Stored events asked for by session and ids are read from the store and uploaded; a request with no ids fails. */
    @Test
    public void uploadsStoredEventsBySessionAndIds() throws Exception {
        // Writes straight into event storage, so the client has to find event 7 of session s-2 by
        // its id.
        new EventStorageProvider(app).createStorage().insertEvents(Collections.singletonList(
                new AnalyticsEventImpl("s-2", EventType.userEvent, "{\"b\":2}", null, 7, null, null, 0, null)));

        client.sendSessionEvents(Collections.singletonList(7), "s-2", callback);
        ResultReader stored = nextResult();
        // An empty id list produces a failed result without contacting the server, as the count of
        // one received request shows.
        client.sendSessionEvents(Collections.emptyList(), "s-2", callback);
        ResultReader empty = nextResult();

        assertTrue(stored.getBoolean("result"));
        assertEquals("/app-1/s-2/json/7", server.received().get(0).path);
        // The upload carries the encoder's key id in the client-key header.
        assertEquals(DataEncoder.getEncoder().getKeyPair().first, server.received().get(0).header("X-Acme-Client-Key"));
        assertFalse(empty.getBoolean("result"));
        assertEquals(1, server.received().size());
    }

    /** Session tokens handed back by the server are stored without their values reaching the log. */
    @Test
    public void sessionTokensStayOutOfTheLog() {
        // Turns the logger on so that any messages setSessionTokens writes can be read back
        // through collectRecentMessages.
        LoggerFactory.logger.enabled = true;
        LoggerFactory.logger.configureLevels(20, 'd');
        new WorkRequestService(app).setSessionTokens(Collections.singletonMap("_cls_s", "secret-7"), true);

        assertFalse(LoggerFactory.logger.collectRecentMessages().toString().contains("secret-7"));
    }
}
