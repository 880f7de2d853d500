/*
 * Runs the session-start task against a configuration saved in preferences, as if an earlier
 * session had stored it, and checks what the session listeners hear. runSession builds the whole
 * chain: it stores the configuration, then builds a dispatcher that holds a recording listener, a
 * scheduler, a session manager, a crash handler and a config manager. It then starts the manager
 * and returns the recorded call names. The fields outlive one runSession call, so a test that runs
 * twice must clear calls itself. The task never fetches a new configuration; the stored one alone
 * decides the result.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The session task as SessionAgent's task factory builds it, on the configuration stored by an earlier session. */
@RunWith(RobolectricTestRunner.class)
public class SessionTaskTest {
    final Application app = RuntimeEnvironment.getApplication();
    final RemoteConfig remoteConfig = new RemoteConfig();
    /**
     * Names of listener calls in order; arguments holds what each call received, so
     * arguments.get(1) belongs to the second call.
     */
    final List<String> calls = new ArrayList<>();
    final List<Object> arguments = new ArrayList<>();
    /**
     * Kept so that cleanup can uninstall the handler that start installed as the default uncaught
     * exception handler.
     */
    CrashHandler crashHandler;

    @After
    public void uninstall() {
        // Null when a test failed before runSession built the handler.
        if (crashHandler != null) {
            crashHandler.uninstall();
        }
        // The app context is static, so it is cleared to keep one test's context from leaking into
        // the next.
        AppContextHolder.clearAppContext();
    }

    /** Runs a session task (no fetch) on the stored configuration and returns the listener calls. */
    List<String> runSession(String storedConfiguration) {
        new PreferenceReader(app).putString("clarisite_configuration", storedConfiguration);
        AppContextHolder.setAppContext(app);
        SessionListener recorder = TestDoubles.sessionRecorder(calls, arguments);
        SessionListenerDispatcher listeners = new SessionListenerDispatcher();
        // The recorder is registered twice, yet the tests expect each call only once, so the
        // dispatcher must not deliver an event twice to the same listener.
        listeners.register(recorder);
        listeners.register(recorder);
        // The asserts read calls as soon as start returns, with no waiting, so scheduled work must
        // run inline.
        TaskScheduler scheduler = TestDoubles.immediateScheduler();
        PluginConfig sessionManager = new PluginConfig(app, new LifecycleObserver(scheduler, app));
        EventRouter store = TestDoubles.eventSink(EventRouter.EventType.Error, new ArrayList<>());
        crashHandler = new CrashHandler(new UncaughtExceptionReporter(store));
        Map<String, Object> plugin = new HashMap<>();
        // The flag is static and start sets it, so it is reset here; without this, a second
        // runSession in the same test would find it already set.
        BaseConfigManager.initialized.set(false);
        // The plugin lookup answers only id 3, with a store over the plugin map; any other id gets
        // null.
        BaseConfigManager task = new ConfigManagerImpl(remoteConfig, null, scheduler, store, app, new PreferenceReader(app),
                sessionManager.getSessionHandle(), sessionManager, new ConfigSource(), crashHandler,
                PermissionCheckers.forContext(app), id -> id == 3 ? TestDoubles.pluginStore(plugin) : null, false, false);
        // This listener carries the applied configuration through the recording policy to the
        // dispatcher; it is the only path by which calls get filled.
        task.addConfigListener(new ConfigUpdateListener(remoteConfig, new RecordingPolicy(sessionManager.getSessionHandle()), listeners));
        assertTrue(task.start());
        return calls;
    }

    /** A monitored session is initialized, then started with its configuration; crash recording is on. */
    @Test
    public void storedConfigurationStartsTheSession() {
        assertEquals(List.of("onSessionInitialized", "onSessionStarted"), runSession("{\"monitorSessionRatio\":100,\"custom\":\"x\"}"));
        assertEquals("x", ((Map) arguments.get(1)).get("custom"));
        assertEquals(Boolean.TRUE, ((Map) arguments.get(1)).get("monitorSession"));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() == crashHandler);
    }

    /** A session sampled out, or one whose policy needs WiFi off WiFi, is excluded. */
    @Test
    public void unmonitoredOrOffPolicySessionsAreExcluded() {
        assertEquals(List.of("onSessionExcluded"), runSession("{\"monitorSessionRatio\":0}"));
        // The second run appends to the same list, so it is emptied first.
        calls.clear();
        assertEquals(List.of("onSessionExcluded"), runSession("{\"monitorSessionRatio\":100,\"recordAndUploadPolicy\":\"WiFi\"}"));
        // remoteConfig is shared by both runs, so this reads the state the WiFi-policy run left:
        // the session is marked as not monitored.
        assertEquals(Boolean.FALSE, remoteConfig.getConfig().get("monitorSession"));
    }

    /** Without a configuration the session fails. */
    @Test
    public void noConfigurationFailsTheSession() {
        assertEquals(List.of("onSessionFailed"), runSession(null));
    }
}
