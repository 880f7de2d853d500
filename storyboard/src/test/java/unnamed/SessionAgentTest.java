package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import stubs.server.CollectionServer;

/** A whole session of the agent the program uses (NullSessionRecorder), against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SessionAgentTest {
    static final String APP_ID = "0f8fad5b-d9cb-469f-a165-70867728950e";
    final Application app = RuntimeEnvironment.getApplication();
    final List<String> calls = new CopyOnWriteArrayList<>();
    final List<Object> arguments = new CopyOnWriteArrayList<>();
    CollectionServer server;
    SessionAgent agent;

    @Before
    public void setUp() throws Exception {
        server = new CollectionServer(0).start();
        Shadows.shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
        ConfigManager2.initialized.set(false);
        NullSessionRecorder.instance = null;
        agent = NullSessionRecorder.getInstance();
        agent.addSessionListener(TestDoubles.sessionRecorder(calls, arguments));
    }

    @After
    public void tearDown() {
        agent.stopSession();
        server.stop();
    }

    AgentOptions options() {
        Map<String, Object> plugin = new HashMap<>();
        plugin.put("url", server.url());
        plugin.put("appid", APP_ID);
        plugin.put("pluginType", "ReactNative");
        plugin.put("frameWorkVersion", "0.76.5");
        return new AgentOptions(app, null, plugin, null);
    }

    void awaitCall(String name) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!calls.contains(name) && System.nanoTime() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(name + " in " + calls, calls.contains(name));
    }

    /** The agent fetches its configuration, starts a session with an id and says so; stop ends it. */
    @Test
    public void sessionStartsWithTheServersConfigurationAndStops() throws Exception {
        server.putConfig(APP_ID, "{\"monitorSessionRatio\":100,\"useRpc\":false,\"crashlytics\":{\"url\":\"https://replay.test\"}}");

        agent.start(options());
        awaitCall("onSessionStarted");

        assertTrue(agent.isStarted());
        String sessionId = agent.getCurrentSessionId();
        assertNotNull(sessionId);
        assertEquals(List.of("onSessionInitialized", "onSessionStarted"), calls);
        assertEquals(100, ((Map) arguments.get(1)).get("monitorSessionRatio"));
        assertEquals("https://replay.test/integration_id:" + sessionId + "/replay?timeframe=month_1", agent.getReplayUrl());

        agent.stopSession();
        assertFalse(agent.isStarted());
        assertNull(agent.getCurrentSessionId());
        assertTrue(calls.contains("onSessionStopped"));
    }

    /** A user who opted out is not recorded: the session is excluded until they opt in again. */
    @Test
    public void optedOutUserIsExcluded() throws Exception {
        server.putConfig(APP_ID, "{\"monitorSessionRatio\":100}");
        agent.optOut(app);

        agent.start(options());
        assertEquals(List.of("onSessionExcluded"), calls);
        assertFalse(agent.isStarted());

        agent.optIn(app);
        agent.start(options());
        awaitCall("onSessionStarted");
        assertTrue(agent.isStarted());
    }

    /** While a session runs, a tap on an activity and a screen change are recorded; stopping uploads them. */
    @Test
    public void tapAndScreenReachTheServer() throws Exception {
        server.putConfig(APP_ID, "{\"monitorSessionRatio\":100,\"useRpc\":false,\"threadExecutor\":true,\"takeSnapshotRatio\":0}");
        agent.start(options());
        awaitCall("onSessionStarted");
        String sessionId = agent.getCurrentSessionId();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Button button = new Button(activity);
        button.setText("Pay");
        activity.setContentView(button);
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 60, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 50, 60, 0));
        agent.recordMetric("Checkout", 0);
        Thread.sleep(500);
        agent.stopSession();

        List<String> uploads = new CopyOnWriteArrayList<>();
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (uploads.size() < 2 && System.nanoTime() < deadline) {
            Thread.sleep(50);
            uploads.clear();
            for (CollectionServer.Request request : server.received()) {
                String json = "json".equals(request.kind) && sessionId.equals(request.sessionId) ? decrypt(request.body) : "";
                // User actions carry the device; the agent's own log events (Debug) do not.
                if (json.contains("\"device\":{")) {
                    uploads.add(json);
                }
            }
        }
        assertEquals(uploads.toString(), 2, uploads.size());
    }

    /** An upload body as the agent's encoder wrote it (IV, then AES-GCM cipher text). */
    static String decrypt(byte[] body) throws Exception {
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, DataEncoder.getEncoder().getKeyPair().second.key,
                new javax.crypto.spec.GCMParameterSpec(128, body, 0, DataEncoder.IV_LENGTH));
        return new String(cipher.doFinal(body, DataEncoder.IV_LENGTH, body.length - DataEncoder.IV_LENGTH), java.nio.charset.StandardCharsets.UTF_8);
    }
}
