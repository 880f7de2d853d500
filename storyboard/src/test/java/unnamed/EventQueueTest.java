/*
 * Drives the two event-queue kinds through JSON building, batching, requeueing, saving to the
 * database, flushing and gating, all against a local CollectionServer. setUp gives each test a new
 * server with an app-1 config, settings pointing at that server, an uploader, a new session and a
 * device state. domQueue and sessionStore assemble the queues on immediate schedulers, so uploads
 * finish inside the calling method. counters() and hits() then match events by counter across the
 * queue, the database and the server.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.server.CollectionServer;

/**
 * The event queues as the agent builds them: DomStoreCoordinator (no database of its own) and
 * SessionEventStore (SQLite), each over a MultiQueueBuffer and the EventSynchronizer, uploading
 * through WorkRequestService to the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class EventQueueTest {
    Application app;
    CollectionServer server;
    final Map<String, Object> settingsValues = new HashMap<>();
    AppSettingsProvider settings;
    WorkRequestService uploader;
    final SessionIdHolder ids = new SessionIdHolder();
    DeviceState handle;
    /**
     * Both queue builders read this through a supplier lambda, so assigning it in the middle of a
     * test changes the app state the queue sees on its next check.
     */
    AppState.Kind appKind = AppState.Kind.Foreground;
    /**
     * Counts calls to the light-mode starter given to domQueue. That starter always returns true,
     * because the count is above 0 once it has been incremented.
     */
    int lightModeStarts;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new CollectionServer(0).start();
        server.putConfig("app-1", "{}");
        settingsValues.put("appId", "app-1");
        settingsValues.put("mainHost", server.url());
        settings = TestDoubles.settings(settingsValues);
        uploader = new WorkRequestService(app);
        ids.newSession();
        handle = new DeviceState(app, new PluginConfig.VersionInfo("1.0", 1));
        // hasNetworkPermission is static, so both setUp and tearDown reset it to keep one test's
        // setting from reaching the next.
        PermissionState.hasNetworkPermission = false;
    }

    @After
    public void tearDown() {
        server.stop();
        PermissionState.hasNetworkPermission = false;
    }

    static RemoteConfig2 config(String json) throws Exception {
        return new ConfigWrapper(JsonUtils.parseJson(json), 0, ConfigManager.getInstance());
    }

    /** Termination tasks as the agent's task factory makes them, over the same settings. */
    ResultFactory taskFactory(RemoteConfig2 config) {
        // Only createBatchTask builds a task. The other methods return null.
        return new ResultFactory() {
            @Override
            public LightModeHandler createOfflineTask() {
                return null;
            }

            @Override
            public LightModeHandler createBatchTask(List events, boolean connectionRequired) {
                // Builds an AppTerminationTask on an immediate scheduler that uploads through a
                // BatchUploader over the same settings and uploader as the queues.
                return new AppTerminationTask(TestDoubles.immediateScheduler(), config,
                        new BatchUploader(ServiceUtils.create(app, ServiceConfigFactory.create(settings, uploader))), events, connectionRequired, app);
            }

            @Override
            public LightModeHandler createSessionTask(boolean fetchConfiguration) {
                return null;
            }

            @Override
            public ConfigCache getConfigCache() {
                return null;
            }
        };
    }

    DomStoreCoordinator domQueue(MultiQueueBuffer buffer, RecordingPolicy policy) throws Exception {
        // The final lambda starts light mode by incrementing lightModeStarts, so batchGates can
        // count how often the switch happens.
        return new DomStoreCoordinator(app, ids, () -> appKind, buffer, policy, new EventSynchronizer(), uploader,
                TestDoubles.immediateScheduler(), settings, taskFactory(config("{}")), new SessionTracker2(null, handle, null),
                () -> ++lightModeStarts > 0);
    }

    /** Without batch reporting, so no batch splitter is needed. */
    SessionEventStore sessionStore(MultiQueueBuffer buffer) throws Exception {
        ConfigSource features = new ConfigSource();
        features.onConfig(config("{\"batchReporting\":false}"));
        // The key lookup answers only id 20, with the shared DataEncoder. The lookup passed to
        // onEvent answers 22 with the session ids and every other id with the application.
        SessionEventStore store = new SessionEventStore(app, () -> appKind, buffer, new RecordingPolicy(handle), new EventSynchronizer(),
                taskFactory(null), TestDoubles.immediateScheduler(), settings, features, new SessionTracker2(null, handle, null),
                () -> true, uploader, id -> id == 20 ? DataEncoder.getEncoder() : null, null);
        store.onEvent(id -> id == 22 ? ids : app);
        return store;
    }

    /** A tap on the Home screen at the given time, with a snapshot of the given size. */
    static UserActionEvent tap(String name, long time, int snapshotSize) {
        UserActionEvent tap = new UserActionEvent(name, GestureType.Tap);
        tap.setScreenRef(new ScreenTracker.ScreenNamesState("Home", null, "MainActivity"));
        tap.setContextInfo(new ScreenInfo("Home", ScreenInfo.LEVEL_NONE));
        tap.setTime(time);
        // Fills the frame with a zero array of snapshotSize bytes, so each tap's size can be set
        // to test the batch size budget.
        tap.setFrameState(new BinaryPayload(new byte[snapshotSize], snapshotSize));
        return tap;
    }

    /**
     * The counter identifies an event across the queue, the database and the server, where hits()
     * reports the same number.
     */
    static List<Integer> counters(Collection events) {
        List<Integer> counters = new ArrayList<>();
        for (Object event : events) {
            counters.add(((AnalyticsEvent) event).getCounter());
        }
        return counters;
    }

    /**
     * Returns the hit number of every received request of the given kind, in arrival order.
     */
    List<Integer> hits(String kind) {
        List<Integer> hits = new ArrayList<>();
        for (CollectionServer.Request request : server.received()) {
            if (kind.equals(request.kind)) {
                hits.add(request.hit);
            }
        }
        return hits;
    }

    /**
     * An action becomes an event whose JSON carries the SDK version, the device id, the device,
     * metrics, the payload under its wire name, the struggle, the user's properties, the screen and
     * the time.
     */
    @Test
    public void buildsEventJson() throws Exception {
        // User properties come from the settings and appear under userDefinedProperties.
        settingsValues.put("userProperties", new JSONObject("{\"tier\":\"gold\"}"));
        UserActionEvent uae = tap("s-1", 1234, 0);
        uae.setJsonPayload(new JSONObject("{\"model\":\"Pixel\"}"));
        uae.setTimer(new MemoryJson(100, 40, 60));
        // The interaction target's JSON appears under the userEvent wire name, where the test
        // reads x = 7.
        uae.setInteractionTarget(() -> new JSONObject(Map.of("x", 7)));
        // A RAGE_CLICK sequence appears as struggle type "rageClick".
        uae.setPageInfo(new SequenceEvent(SequenceEvent.AnomalyType.RAGE_CLICK, true, 3));

        AnalyticsEvent event = sessionStore(new MultiQueueBuffer()).buildEvent(uae);

        JSONObject json = new JSONObject(event.getJson());
        assertEquals(ids.getSessionId(), event.getSessionId());
        assertEquals("7.2206.0", json.getString("version"));
        assertEquals(ids.getDeviceId(app), json.getJSONObject("identifiers").getString("deviceId"));
        assertEquals("Pixel", json.getJSONObject("device").getString("model"));
        assertEquals(100, json.getJSONObject("metrics").getInt("totalMemory"));
        assertEquals(7, json.getJSONObject(EventType.userEvent.wireName).getInt("x"));
        assertEquals("rageClick", json.getJSONObject("struggle").getString("type"));
        assertEquals("gold", json.getJSONObject("userDefinedProperties").getString("tier"));
        assertEquals("Home", json.getString("segment"));
        assertEquals(1234, json.getLong("timeStamp"));
        assertFalse(json.has("restricted"));
    }

    /**
     * Batches stay within the size budget; what a failed dispatch returns is handed out again
     * first; on termination the crash event is sent and the events still held are saved.
     */
    @Test
    public void queueBatchesRequeuesAndSavesOnTermination() throws Exception {
        MultiQueueBuffer buffer = new MultiQueueBuffer();
        DomStoreCoordinator queue = domQueue(buffer, new RecordingPolicy(handle));
        // Each tap carries a 1000-byte snapshot, so within 2500 bytes a batch fits two of the
        // three taps but not all three.
        queue.onConfig(config("{\"eventsBatchSizeLimitBytes\":2500}"));
        for (int i = 1; i <= 3; i++) {
            queue.addEvent(tap("tap", i * 100, 1000));
        }

        List<Event> first = new ArrayList<>(queue.nextEventsBatch());
        assertEquals(2, first.size());
        // The failed result hands part of the batch back. The second batch then starts with the
        // first batch's second event, fills up to two with the third tap, and leaves the buffer
        // empty.
        queue.updateResultForDispatch(false, 1, 0);
        List<Event> second = new ArrayList<>(queue.nextEventsBatch());
        assertEquals(first.get(1), second.get(0));
        assertEquals(2, second.size());
        assertTrue(buffer.isEmpty());

        // Termination uploads only the crash event, which is the single json hit. It stores the
        // two still-unacknowledged events of the second batch, and the crash counter is not among
        // them.
        queue.onApplicationTerminate(tap("crash", 400, 0));

        List<Integer> sent = hits("json");
        assertEquals(1, sent.size());
        Collection stored = new EventStorageProvider(app).createStorage().getBySession(ids.getSessionId());
        assertEquals(counters(second), counters(stored));
        assertFalse(counters(stored).contains(sent.get(0)));
    }

    /**
     * A failed dispatch in the background saves the queue to the database; a flush then uploads
     * the stored events and empties the database.
     */
    @Test
    public void savedEventsAreUploadedByFlush() throws Exception {
        MultiQueueBuffer buffer = new MultiQueueBuffer();
        SessionEventStore store = sessionStore(buffer);
        store.onConfig(config("{}"));
        // Set before the dispatch, so its failure is handled as a background failure.
        appKind = AppState.Kind.Background;
        store.addEvent(tap("s-1", 100, 10));
        store.addEvent(tap("s-1", 200, 10));

        // The two events are taken as one batch and their counters kept, so the database and
        // server contents can be checked against them.
        List<Integer> batch = counters(store.nextEventsBatch());
        store.updateResultForDispatch(false, 0, 0);

        assertTrue(buffer.isEmpty());
        KeyValueStore db = new EventStorageProvider(app).createStorage();
        assertEquals(batch, counters(db.getBySession(ids.getSessionId())));

        List<String> outcome = new ArrayList<>();
        // flush returns true, and with the immediate scheduler the callback has already run when
        // outcome is checked.
        assertTrue(store.flush(ids.getSessionId(), new FlushCallback() {
            @Override
            public void onSuccess() {
                outcome.add("success");
            }

            @Override
            public void onFailure(Exception exception) {
                outcome.add("failure");
            }
        }));

        assertEquals(Arrays.asList("success"), outcome);
        assertEquals(batch, hits("json"));
        assertTrue(db.isEmpty());
    }

    /** Events stored before any save of the queue (an earlier run's) join the queue after a successful upload. */
    @Test
    public void eventsStoredBeforeAnySaveAreLoaded() throws Exception {
        SessionEventStore store = sessionStore(new MultiQueueBuffer());
        store.onConfig(config("{}"));
        // Inserted before the queue has ever saved anything, the way events left from an earlier
        // run would be. After the tap batch succeeds, event 7 comes out as the next batch.
        new EventStorageProvider(app).createStorage().insertEvents(Arrays.asList(
                new AnalyticsEventImpl(ids.getSessionId(), EventType.userEvent, "{}", null, 7, null, null, 0, null)));
        store.addEvent(tap("s-1", 100, 10));
        store.nextEventsBatch();
        store.updateResultForDispatch(true, 1, 0);
        assertEquals(Arrays.asList(7), counters(store.nextEventsBatch()));
    }

    /** A failed flush puts every event back into the queue and reports the failure. */
    @Test
    public void failedFlushRequeues() throws Exception {
        MultiQueueBuffer buffer = new MultiQueueBuffer();
        DomStoreCoordinator queue = domQueue(buffer, new RecordingPolicy(handle));
        queue.addEvent(tap("tap", 100, 0));
        queue.addEvent(tap("tap", 200, 0));
        // Every server response now has status 500, so the flush upload fails.
        server.forcedStatus = 500;
        List<Exception> failures = new ArrayList<>();

        assertFalse(queue.flush(ids.getSessionId(), new FlushCallback() {
            @Override
            public void onSuccess() {
                fail();
            }

            @Override
            public void onFailure(Exception exception) {
                failures.add(exception);
            }
        }));

        assertEquals(1, failures.size());
        // Both taps are back in the buffer after the failed flush.
        assertEquals(2, buffer.size());
    }

    /**
     * No new batch while one awaits its result; none when the recording policy forbids the
     * network; the first successful upload with a latency switches an inactive session to light
     * mode, once.
     */
    @Test
    public void batchGates() throws Exception {
        RecordingPolicy wifiOnly = new RecordingPolicy(handle);
        // With a WiFi-only policy and network permission on, nextEventsBatch returns null instead
        // of a batch.
        wifiOnly.onConfig(config("{\"recordAndUploadPolicy\":\"WiFi\"}"));
        PermissionState.hasNetworkPermission = true;
        DomStoreCoordinator blocked = domQueue(new MultiQueueBuffer(), wifiOnly);
        blocked.addEvent(tap("tap", 100, 0));
        assertNull(blocked.nextEventsBatch());

        DomStoreCoordinator queue = domQueue(new MultiQueueBuffer(), new RecordingPolicy(handle));
        queue.addEvent(tap("tap", 100, 0));
        queue.addEvent(tap("tap", 200, 0));
        assertEquals(2, queue.nextEventsBatch().size());
        // Asking for another batch while the first awaits its result throws IllegalStateException.
        try {
            queue.nextEventsBatch();
            fail();
        } catch (IllegalStateException expected) {
        }

        // A success with latency 0 starts nothing. The next success with latency 50 starts light
        // mode, and a later one with 50 does not start it again, so the count stays at 1.
        queue.updateResultForDispatch(true, 2, 0);
        assertEquals(0, lightModeStarts);
        queue.addEvent(tap("tap", 300, 0));
        queue.nextEventsBatch();
        queue.updateResultForDispatch(true, 1, 50);
        queue.addEvent(tap("tap", 400, 0));
        queue.nextEventsBatch();
        queue.updateResultForDispatch(true, 1, 50);
        assertEquals(1, lightModeStarts);
    }

    /**
     * Masked view texts are encrypted with the key their transformation names and marked
     * "__ENC_..._"; the event carries that key's id. The configuration and reported data go with
     * the next event only.
     */
    @Test
    public void encryptsMaskedTextsAndAttachesConfigurationOnce() throws Exception {
        SessionEventStore store = sessionStore(new MultiQueueBuffer());
        store.onConfig(config("{\"takeSnapshot\":true}"));
        DataEncoder encoder = DataEncoder.getEncoder();
        // The transformation names the encoder's key id, so the masked text is encrypted with that
        // key and the event reports the same id.
        String keyId = encoder.getKeyPair().first;
        ViewElementInfo field = new ViewElementInfo();
        field.text = "4111 1111";
        field.setTransformation(keyId);
        UserActionEvent uae = tap("s-1", 100, 0);
        uae.addIgnoredViews(new ArrayList<>(Arrays.asList(field)));
        // The statsData extra appears in debugInfo next to the configuration.
        uae.putExtra("statsData", "x");

        AnalyticsEvent event = store.buildEvent(uae);

        assertEquals(keyId, event.getKeyId());
        JSONObject json = new JSONObject(event.getJson());
        String text = json.getJSONArray("texts").getJSONObject(0).getString("text");
        assertTrue(text.startsWith("__ENC_") && text.endsWith("_"));
        assertFalse(text.contains("4111"));
        JSONObject debugInfo = json.getJSONObject("debugInfo");
        assertEquals("remote", debugInfo.getString("configurationType"));
        assertTrue(debugInfo.getJSONObject("configuration").getBoolean("takeSnapshot"));
        assertEquals("x", debugInfo.getString("statsData"));

        // The next event built has no debugInfo, so the configuration and reported data go out
        // once.
        assertFalse(new JSONObject(store.buildEvent(tap("s-1", 200, 0)).getJson()).has("debugInfo"));
    }

    /**
     * The termination task sends every event when reportAllEventsOnCrash is set, and stores them
     * all when there is no connection.
     */
    @Test
    public void terminationSendsAllOrStoresOffline() throws Exception {
        List<Event> events = new ArrayList<>();
        for (int counter = 1; counter <= 4; counter++) {
            events.add(new AnalyticsEventImpl("s-2", EventType.userEvent, "{}", null, counter, null, null, 0, null));
        }
        KeyValueStore db = new EventStorageProvider(app).createStorage();

        // With reportAllEventsOnCrash set and no connection required, both events, counters 1 and
        // 2, are uploaded and nothing is stored.
        taskFactory(config("{\"crashRecording\":{\"reportAllEventsOnCrash\":true}}"))
                .createBatchTask(new ArrayList<>(events.subList(0, 2)), false).start();
        assertEquals(Arrays.asList(1, 2), hits("json"));
        assertTrue(db.isEmpty());

        PermissionState.hasNetworkPermission = true;
        // Permission is on but there is no active network, so a task that needs a connection sends
        // nothing more and stores events 3 and 4 under s-2.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        taskFactory(config("{}")).createBatchTask(new ArrayList<>(events.subList(2, 4)), true).start();
        assertEquals(Arrays.asList(1, 2), hits("json"));
        assertEquals(Arrays.asList(3, 4), counters(db.getBySession("s-2")));
    }
}
