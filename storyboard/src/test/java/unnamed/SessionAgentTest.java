/*
 * Drives whole agent sessions end to end under Robolectric. Each test publishes a configuration
 * for APP_ID on a local CollectionServer, starts the singleton agent and produces taps, screens,
 * configuration changes or crashes. It then reads back what the server received, decrypting each
 * upload. The agent's listener callbacks land in calls and arguments, which awaitCall and the
 * assertions poll. Uploads run on other threads, so userActions, awaitStored and stop poll against
 * deadlines instead of assuming any timing. setUp resets the static singletons before every test,
 * and some tests call stop, server.stop and setUp midway to start over with a new agent and
 * server.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.server.CollectionServer;

/** A whole session of the agent the program uses (NullSessionRecorder), against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SessionAgentTest {
    /**
     * The app id under which the server keeps the configuration and which options() hands to the
     * agent; SessionStarterTest uses the same value.
     */
    static final String APP_ID = "0f8fad5b-d9cb-469f-a165-70867728950e";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Names of the listener callbacks in the order the agent made them; a copy-on-write list
     * because the agent calls back from its own threads while the test thread polls and compares
     * it.
     */
    final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Arguments recorded by the listener; sessionStartsWithTheServersConfigurationAndStops reads
     * its second entry as the configuration map.
     */
    final List<Object> arguments = new CopyOnWriteArrayList<>();
    /**
     * Every activity built by shownActivity, so that tearDown can take each one through pause,
     * stop and destroy.
     */
    final List<ActivityController<Activity>> activities = new CopyOnWriteArrayList<>();
    CollectionServer server;
    SessionAgent agent;

    @Before
    public void setUp() throws Exception {
        server = new CollectionServer(0).start();
        Shadows.shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
        // The flag and the singleton are static, so they are reset before getInstance; otherwise a
        // test would get the previous test's agent and configuration.
        BaseConfigManager.initialized.set(false);
        NullSessionRecorder.instance = null;
        agent = NullSessionRecorder.getInstance();
        // Registered before any start, so onSessionInitialized, the first callback, is captured
        // too.
        agent.addSessionListener(TestDoubles.sessionRecorder(calls, arguments));
    }

    @After
    public void tearDown() throws Exception {
        // The agent is stopped before the server so that its last upload can still reach the
        // server.
        stop(agent);
        server.stop();
        // Windows of earlier tests' activities would stay the current ones.
        for (ActivityController<Activity> activity : activities) {
            activity.pause().stop().destroy();
        }
    }

    /** An activity shown with a text view of the given class and text as its content. */
    Activity shownActivity(Class<? extends TextView> viewClass, String text) throws Exception {
        // setup() takes the activity through create, start and resume and makes it visible, so it
        // has a window and decor view that tap() can dispatch to.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        activities.add(controller);
        Activity activity = controller.get();
        // Reflection on the (Context) constructor lets callers pick Button, TextView or EditText;
        // a class without that public constructor makes getConstructor throw
        // NoSuchMethodException.
        TextView view = viewClass.getConstructor(Context.class).newInstance(activity);
        view.setText(text);
        activity.setContentView(view);
        // Runs the work queued on the main looper, so the new content is in place before the test
        // touches it.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Stops the agent and waits until it has uploaded what it could (a failed upload ends that) and
     * let its upload service go, so that no upload of it fails against a stopped server while
     * another agent runs.
     */
    static void stop(SessionAgent agent) throws InterruptedException {
        agent.stopSession();
        // Polls every 20 ms until the agent lets its upload service go or 10 s have passed.
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10); uploads(agent) && System.nanoTime() < end; ) {
            Thread.sleep(20);
        }
        // Fails the test if the agent still holds the service after the deadline.
        assertFalse("The stopped agent still uploads", uploads(agent));
    }

    /**
     * Whether the agent holds its upload service: bound, with its service thread running (a stop
     * before that thread was up may see it bind once more as it ends).
     */
    static boolean uploads(SessionAgent agent) {
        // True only while a service client exists and is bound; when the client is the type with
        // its own handler thread, that thread must also be alive, while any other client type
        // needs only to be bound.
        return agent.serviceClient != null && agent.serviceClient.isBound()
                && (!(agent.serviceClient instanceof ClarisiteServiceClient) || ((ClarisiteServiceClient) agent.serviceClient).handlerThread.isAlive());
    }

    /**
     * Plugin settings for the agent: the server's url, APP_ID, a plugin type and a framework
     * version; fragmentReachesTheServer removes pluginType so that the app runs as a native one.
     */
    AgentOptions options() {
        Map<String, Object> plugin = new HashMap<>();
        plugin.put("url", server.url());
        plugin.put("appid", APP_ID);
        plugin.put("pluginType", "ReactNative");
        plugin.put("frameWorkVersion", "0.76.5");
        return new AgentOptions(app, null, plugin, null);
    }

    /** Starts a session whose uploads run in this process, with snapshots at the ratio; gives its id. */
    String startRecording(int snapshotRatio) throws Exception {
        return startRecording(snapshotRatio, "");
    }

    /** The same, with the further configuration members (",\"key\":value ..."). */
    String startRecording(int snapshotRatio, String settings) throws Exception {
        // monitorSessionRatio 100 records every session (SessionStarterTest shows 0 refused), and
        // useRpc false keeps the uploads in this process; settings is spliced in before the
        // closing brace, so ",\"a\":1" with ratio 0 gives ...,"takeSnapshotRatio":0,"a":1}.
        server.putConfig(APP_ID, "{\"monitorSessionRatio\":100,\"useRpc\":false,\"threadExecutor\":true,\"takeSnapshotRatio\":" + snapshotRatio + settings + "}");
        agent.start(options());
        // Waits for onSessionStarted so that the session and its id exist before the id is read.
        awaitCall("onSessionStarted");
        return agent.getCurrentSessionId();
    }

    /**
     * Polls calls every 20 ms for up to 10 s; the failure message lists every call seen, which
     * shows whether the agent was excluded or never started.
     */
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
        // crashlytics.url is the base from which getReplayUrl builds the replay link around the
        // session id.
        server.putConfig(APP_ID, "{\"monitorSessionRatio\":100,\"useRpc\":false,\"crashlytics\":{\"url\":\"https://replay.test\"}}");

        agent.start(options());
        awaitCall("onSessionStarted");

        assertTrue(agent.isStarted());
        String sessionId = agent.getCurrentSessionId();
        assertNotNull(sessionId);
        // Exactly these two calls in this order: nothing else, such as an exclusion, was reported
        // before the start completed.
        assertEquals(List.of("onSessionInitialized", "onSessionStarted"), calls);
        // The second recorded argument belongs to onSessionStarted and holds the fetched
        // configuration as a map.
        assertEquals(100, ((Map) arguments.get(1)).get("monitorSessionRatio"));
        assertEquals("https://replay.test/integration_id:" + sessionId + "/replay?timeframe=month_1", agent.getReplayUrl());

        // stopSession clears the started flag and the session id before it returns, and
        // onSessionStopped is already recorded, so nothing is awaited here.
        agent.stopSession();
        assertFalse(agent.isStarted());
        assertNull(agent.getCurrentSessionId());
        assertTrue(calls.contains("onSessionStopped"));

        // A start after the stop loads the configuration again for its new session.
        calls.clear();
        agent.start(options());
        awaitCall("onSessionStarted");
        assertEquals(List.of("onSessionInitialized", "onSessionStarted"), calls);
        assertNotEquals(sessionId, agent.getCurrentSessionId());
        assertEquals("https://replay.test/integration_id:" + agent.getCurrentSessionId() + "/replay?timeframe=month_1", agent.getReplayUrl());
    }

    /** A user who opted out is not recorded: the session is excluded until they opt in again. */
    @Test
    public void optedOutUserIsExcluded() throws Exception {
        server.putConfig(APP_ID, "{\"monitorSessionRatio\":100}");
        // The opt-out is remembered, so the next start reports onSessionExcluded at once, without
        // a session being fetched for.
        agent.optOut(app);

        agent.start(options());
        // The exclusion is decided within start itself: the list is checked with no wait.
        assertEquals(List.of("onSessionExcluded"), calls);
        assertFalse(agent.isStarted());

        agent.optIn(app);
        agent.start(options());
        awaitCall("onSessionStarted");
        assertTrue(agent.isStarted());
    }

    /**
     * Keeps running the main looper's queued tasks for the given real time, 20 ms apart, so that
     * UI-thread work posted from the agent's threads gets run while the test waits.
     */
    static void idle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * A down and then an up at the same point (50, 60) with event times 40 ms apart, which the
     * view system takes as one tap on the view under that point.
     */
    static void tap(View root) {
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 60, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 50, 60, 0));
    }

    /**
     * While a session runs, a tap on an activity and a screen change are recorded (a tap while
     * recording is paused is not); stopping uploads them.
     */
    @Test
    public void tapsAndScreenReachTheServer() throws Exception {
        // A Button showing "Pay", so that the upload of the tap can carry that text.
        View root = shownActivity(Button.class, "Pay").getWindow().getDecorView();
        // The activity shown when the session starts is followed from then on.
        String sessionId = startRecording(0);

        // The tap made while recording is disabled must not be recorded; only the second tap
        // counts.
        agent.setRecordingEnabled(false);
        tap(root);
        agent.setRecordingEnabled(true);
        tap(root);
        // A delay of 0 starts the screen at once; the sleep gives the processing threads time to
        // queue both events before the stop uploads them.
        agent.startScreenWithDelay("Checkout", 0);
        Thread.sleep(500);
        agent.stopSession();

        // Two user actions, the enabled tap and the screen, and exactly one of them the tap on
        // "Pay"; a third would mean that the disabled tap was recorded.
        List<String> uploads = userActions(sessionId, 2);
        assertEquals(uploads.toString(), 2, uploads.size());
        assertEquals(uploads.toString(), 1, uploads.stream().filter(json -> json.contains("\"gesture\":\"Tap\"") && json.contains("\"text\":\"Pay\"")).count());
    }

    /**
     * With rageClick on, taps on one view within its window upload with the rage-click struggle,
     * also across a repeated notice of the configuration; with it off, with none.
     */
    @Test
    public void rageClicksUploadWithTheirStruggle() throws Exception {
        View root = shownActivity(Button.class, "Pay").getWindow().getDecorView();
        // The enabled case runs first, then the disabled one against a new agent and server.
        for (boolean enabled : new boolean[] {true, false}) {
            if (!enabled) {
                // The next start with a new agent, as in a new process.
                stop(agent);
                // The old server stops only after stop(agent) has let the uploads go, the same
                // order that tearDown keeps.
                server.stop();
                setUp();
            }
            // A window of 2000 ms with minCount 3: the three taps below all fall on one view
            // within that window, so the enabled run yields exactly one rage click.
            String sessionId = startRecording(0, ",\"rageClick\":{\"enabled\":" + enabled + ",\"windowMs\":2000,\"minCount\":3,\"tolerancePercent\":10}");
            tap(root);
            tap(root);
            // Light mode's repeated notice of the configuration, once the detectors hold both taps.
            EventProcessor processor = (EventProcessor) agent.actionProcessor;
            // Only the enabled run waits, for up to 10 s, until both taps sit in the Touch queue
            // of the struggle detectors, so the configuration notice below meets detectors that
            // already hold state.
            for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10); enabled && processor.struggles.eventQueues.get(InputEventType.EventType.Touch).size() < 2 && System.nanoTime() < end; ) {
                Thread.sleep(20);
            }
            // Notifying the same configuration again must not reset the detectors: the third tap
            // still completes the count of three.
            agent.getRemoteConfig().notifyListeners(agent.getRemoteConfig().getConfig());
            tap(root);
            Thread.sleep(500);
            agent.stopSession();

            List<String> uploads = userActions(sessionId, 3);
            assertEquals(uploads.toString(), 3, uploads.stream().filter(json -> json.contains("\"gesture\":\"Tap\"")).count());
            // Each run uploads all three taps; only the enabled run has one of them carry the
            // rage-click struggle.
            assertEquals(uploads.toString(), enabled ? 1 : 0, uploads.stream().filter(json -> json.contains("\"struggle\":{\"type\":\"rageClick\"")).count());
        }
    }

    /** A configuration change to landscape uploads a Tilt event with the new orientation. */
    @Test
    public void orientationChangeUploadsTilt() throws Exception {
        shownActivity(TextView.class, "Home");
        String sessionId = startRecording(0);
        // A copy of the current configuration, so that only the orientation differs.
        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Application.onConfigurationChanged forwards the change to the component callbacks
        // registered on the app.
        app.onConfigurationChanged(landscape);
        Thread.sleep(500);
        agent.stopSession();

        List<String> uploads = userActions(sessionId, 1);
        assertTrue(uploads.toString(), uploads.stream().anyMatch(json -> json.contains("\"orientation\":\"landscape\"")));
    }

    /**
     * A tap within the inactivity time is recorded under the session; one after it, under a new
     * session (the time counts from the session's start, not from when the agent was made), which
     * uploads while it runs.
     */
    @Test
    public void tapAfterInactivityStartsNewSession() throws Exception {
        View root = shownActivity(Button.class, "Pay").getWindow().getDecorView();
        // lastActivityTime is moved back 30 minutes before the start; because the time counts from
        // the session's start, this must not make the first tap begin a new session.
        EventSynchronizer synchronizer = (EventSynchronizer) agent.eventSynchronizer;
        synchronizer.lastActivityTime -= TimeUnit.MINUTES.toMillis(30);
        String firstSession = startRecording(0);
        tap(root);
        // Exactly one action under the first session: the tap.
        assertEquals(1, userActions(firstSession, 1).size());

        // Moving it back another 20 minutes puts the last activity beyond the inactivity time, so
        // the next tap starts a new session.
        synchronizer.lastActivityTime -= TimeUnit.MINUTES.toMillis(20);
        tap(root);
        // Read right after the tap: the new session is already in place when tap returns.
        String secondSession = agent.getCurrentSessionId();
        assertFalse(firstSession.equals(secondSession));
        List<String> uploads = userActions(secondSession, 1);
        assertTrue(uploads.toString(), uploads.stream().anyMatch(json -> json.contains("\"gesture\":\"Tap\"")));
        // The first session still has its single action: the late tap was not counted under it.
        assertEquals(1, userActions(firstSession, 1).size());
    }

    /**
     * Content events of the configuration fire on the text of a tap's screen: an "event" record
     * reaches the server as a custom event once, a "multiple" formValidationStruggle record marks each tap.
     */
    @Test
    public void contentEventsFireOnTheScreensText() throws Exception {
        View root = shownActivity(TextView.class, "Invalid card number").getWindow().getDecorView();
        // Two content rules match the screen text "Invalid card number": "Card error" (contains
        // "card number") labelled as an event, and "Card form" (startsWith "Invalid") with
        // fireRate multiple, labelled as a form-validation struggle.
        String sessionId = startRecording(0, ",\"custom_events\":["
                + "{\"name\":\"Card error\",\"type\":\"content\",\"labelAs\":\"event\",\"triggerRules\":[{\"contains\":\"card number\"}]},"
                + "{\"name\":\"Card form\",\"type\":\"content\",\"labelAs\":\"formValidationStruggle\",\"fireRate\":\"multiple\",\"triggerRules\":[{\"startsWith\":\"Invalid\"}]}]");

        tap(root);
        tap(root);
        Thread.sleep(500);
        agent.stopSession();

        List<String> uploads = userActions(sessionId, 3);
        // Three user actions: the custom event once, and both taps, each carrying the
        // formValidation struggle.
        assertEquals(uploads.toString(), 1, uploads.stream().filter(json -> json.contains("\"custom\":{\"name\":\"Card error\"")).count());
        assertEquals(uploads.toString(), 2, uploads.stream().filter(json -> json.contains("\"gesture\":\"Tap\"") && json.contains("\"struggle\":{\"type\":\"formValidation\"")).count());
    }

    /**
     * The user actions of the session that reached the server, once there are the count or 25 s
     * have passed (a running session uploads every 10 s).
     */
    List<String> userActions(String sessionId, int count) throws Exception {
        List<String> uploads = new CopyOnWriteArrayList<>();
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(25);
        // The list is cleared and refilled from all received requests in each round, because
        // uploadedEvents returns everything received so far; after 25 s the loop returns what it
        // found, and callers assert on its size.
        while (uploads.size() < count && System.nanoTime() < deadline) {
            Thread.sleep(50);
            uploads.clear();
            for (String json : uploadedEvents(server, sessionId)) {
                // User actions carry the device; the agent's own log events (Debug) do not.
                if (json.contains("\"device\":{")) {
                    uploads.add(json);
                }
            }
        }
        return uploads;
    }

    /**
     * A framework fragment whose view is a plain TextView; it is public and static with the
     * default constructor, as the fragment manager needs in order to create it.
     */
    public static class CartFragment extends android.app.Fragment {
        @Override
        public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle state) {
            return new TextView(inflater.getContext());
        }
    }

    /** In a native app, a fragment that resumes in the followed activity is recorded with the current screen. */
    @Test
    public void fragmentReachesTheServer() throws Exception {
        Activity activity = shownActivity(TextView.class, "Home");
        server.putConfig(APP_ID, "{\"monitorSessionRatio\":100,\"useRpc\":false,\"threadExecutor\":true,\"takeSnapshotRatio\":0}");
        AgentOptions options = options();
        // Without pluginType the agent runs as a native app, in which fragments are followed.
        options.getPluginInfo().remove("pluginType");
        agent.start(options);
        awaitCall("onSessionStarted");
        String sessionId = agent.getCurrentSessionId();

        // commitNow adds the fragment into the content view synchronously, so it is in place
        // before the screen starts.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, new CartFragment()).commitNow();
        agent.startScreenWithDelay("Cart", 0);
        Thread.sleep(500);
        agent.stopSession();

        // The fragment and the screen start.
        List<String> uploads = userActions(sessionId, 2);
        assertEquals(uploads.toString(), 2, uploads.size());
    }

    /**
     * With crash recording on (the default), an app crash is recorded: the crash event goes
     * through the app termination flow, which keeps it in SQLite when it can't be sent at once.
     */
    @Test
    public void crashIsRecorded() throws Exception {
        // No log event of the SDK's is queued beside the crash, which would then be sent at once.
        String sessionId = startRecording(0, ",\"remoteLog\":{\"enabled\":false}");

        // The default handler in place after the start is called directly, as the runtime would
        // call it for an uncaught exception, without ending the test thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

        // Waits up to 10 s for the session to have events in storage; the crash must be the only
        // one, which is why remoteLog is off.
        Collection<AnalyticsEvent> stored = awaitStored(new EventStorageProvider(app).createStorage(), sessionId, false);
        assertEquals(1, stored.size());
        assertEquals(unnamed.EventType.crashReport, stored.iterator().next().getEventType());
    }

    /** A stop whose upload fails ends there, as stop(agent) checks, instead of sending again and again. */
    @Test
    public void stopEndsWhenItsUploadFails() throws Exception {
        View root = shownActivity(Button.class, "Pay").getWindow().getDecorView();
        String sessionId = startRecording(0);
        // From here on the server answers uploads with status 500.
        server.forcedStatus = 500;
        tap(root);
        // The periodic upload of the tap fails; the tap stays queued for the stop's upload.
        assertEquals(1, userActions(sessionId, 1).size());
        // stop asserts that the agent lets its upload service go within 10 s even though every
        // upload fails.
        stop(agent);
    }

    /**
     * In the background, events whose upload failed are kept in SQLite; the next start uploads
     * them under their own session.
     */
    @Test
    public void backgroundEventsAreUploadedOnNextStart() throws Exception {
        View root = shownActivity(Button.class, "Pay").getWindow().getDecorView();
        String firstSession = startRecording(0);
        server.forcedStatus = 500;
        // TRIM_MEMORY_UI_HIDDEN is the signal that the app's UI went to the background, where
        // failed uploads are kept in SQLite.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        tap(root);

        KeyValueStore storage = new EventStorageProvider(app).createStorage();
        // Non-null once the failed tap is stored under the first session.
        assertNotNull(awaitStored(storage, firstSession, false));
        stop(agent);

        // The app's next start, in a new process.
        server.stop();
        calls.clear();
        setUp();
        // The new agent's own session differs from firstSession, yet the stored tap must upload
        // under firstSession.
        startRecording(0);
        List<String> uploads = userActions(firstSession, 1);
        assertTrue(uploads.toString(), uploads.stream().anyMatch(json -> json.contains("\"gesture\":\"Tap\"")));
        // Once uploaded, the stored events are gone: awaitStored waits for null.
        assertNull(awaitStored(storage, firstSession, true));
    }

    /** A configuration that turns persistence off gives the next session the queue without a database. */
    @Test
    public void persistenceOffGivesQueueWithoutDatabase() throws Exception {
        server.putConfig(APP_ID, "{\"monitorSessionRatio\":100,\"persistence\":false}");
        agent.start(options());
        awaitCall("onSessionStarted");
        // The setting takes effect only from the next session; this one still has
        // SessionEventStore.
        assertTrue(agent.sessionPolicy instanceof SessionEventStore);

        agent.stopSession();
        agent.start(options());
        // The next start already has the policy without a database, with no wait, so the policy is
        // chosen within start.
        assertTrue(agent.sessionPolicy instanceof DomStoreCoordinator);
    }

    /** A session started before the stopped one's upload queue is depleted keeps running when it is: its scheduler stays. */
    @Test
    public void sessionStartedBeforeTheStoppedQueueIsDepletedKeepsItsScheduler() throws Exception {
        startRecording(0);
        // Kept so that the test can later check that the stopped session's scheduler ends once its
        // queue has emptied.
        SchedulerListener stopped = (SchedulerListener) agent.scheduler;
        CountDownLatch busy = new CountDownLatch(1);
        // A task that blocks for up to 10 s on the latch keeps the old queue busy across the stop
        // and the next start.
        stopped.submit(() -> busy.await(10, TimeUnit.SECONDS), TaskScheduler.TaskType.Custom);
        agent.stopSession();
        agent.start(options());
        // Releasing the latch lets the old queue deplete; its executor must then terminate while
        // the new session's executor stays open.
        busy.countDown();
        assertTrue(stopped.executor.awaitTermination(10, TimeUnit.SECONDS));
        assertFalse(((SchedulerListener) agent.scheduler).executor.isShutdown());
    }

    /** With rawCapture on, the app's request is captured and uploaded; the agent's own uploads are not captured. */
    @Test
    public void appRequestIsCapturedButNotTheUploads() throws Exception {
        // A second server that answers the app's own request, apart from the collection server.
        CollectionServer appServer = new CollectionServer(0).start();
        String appUrl = appServer.url() + "/shop/s1/json/1";
        // statusCodes [200] captures the exchanges answered with status 200.
        server.putConfig(APP_ID, "{\"monitorSessionRatio\":100,\"useRpc\":false,\"threadExecutor\":true,\"rawCapture\":{\"statusCodes\":[200]}}");
        agent.start(options());
        awaitCall("onSessionStarted");
        String sessionId = agent.getCurrentSessionId();

        // The app's own POST through java.net.
        java.net.URLConnection connection = new java.net.URL(appUrl).openConnection();
        connection.setDoOutput(true);
        // Writing the body and then reading the response sends the POST; closing the input stream
        // ends the exchange.
        connection.getOutputStream().write("{\"item\":7}".getBytes());
        connection.getInputStream().close();
        agent.startScreenWithDelay("Checkout", 0);
        // Two actions: the captured request and the Checkout screen.
        List<String> uploads = userActions(sessionId, 2);
        assertEquals(uploads.toString(), 2, uploads.size());
        appServer.stop();
        // The next upload has what came after the first: no capture of that upload.
        agent.startScreenWithDelay("Pay", 0);
        // Across three actions only the app's URL is captured: the upload that carried the first
        // two actions, made after the app's request, was not captured.
        assertEquals(List.of(appUrl), capturedUrls(userActions(sessionId, 3)));
    }

    /** The URLs of the captured exchanges (rawCapture events) among the uploaded events. */
    static List<String> capturedUrls(List<String> uploads) throws Exception {
        List<String> urls = new ArrayList<>();
        for (String json : uploads) {
            // optJSONObject gives null for events without a rawCapture member, which are skipped;
            // getString throws JSONException for a capture without a url.
            org.json.JSONObject capture = new org.json.JSONObject(json).optJSONObject("rawCapture");
            if (capture != null) {
                urls.add(capture.getString("url"));
            }
        }
        return urls;
    }

    /** The session's events in the database (null for none) once there are some, or none, or 10 s have passed. */
    static Collection<AnalyticsEvent> awaitStored(KeyValueStore storage, String sessionId, boolean none) throws InterruptedException {
        Collection<AnalyticsEvent> stored = storage.getBySession(sessionId);
        // (stored == null) != none keeps waiting while the result is not yet the wanted one: with
        // none false it waits for events, with none true for null; after 10 s it returns the last
        // read.
        for (long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10); (stored == null) != none && System.nanoTime() < deadline; ) {
            Thread.sleep(50);
            stored = storage.getBySession(sessionId);
        }
        return stored;
    }

    /**
     * A running session: a WebView's page reaches the agent through trackView's bridge and posts
     * its events; the integration values of a feature come from the configuration; starting again
     * restarts with a new session; opting out stops the session and is remembered.
     */
    @Test
    public void runningSessionServesTheApp() throws Exception {
        server.putConfig(APP_ID, "{\"monitorSessionRatio\":100,\"useRpc\":false,\"threadExecutor\":true,\"crashlytics\":{\"url\":\"https://replay.test\",\"key\":\"k1\"}}");
        agent.start(options());
        awaitCall("onSessionStarted");
        String firstSession = agent.getCurrentSessionId();

        WebView webView = new WebView(app);
        // JavaScript is enabled before trackView, which then adds the bridge under the name
        // StoryboardAgent.
        webView.getSettings().setJavaScriptEnabled(true);
        assertTrue(agent.trackView(webView));
        // The bridge's class is not referenced here, so its methods are called by reflection, as
        // the page's script would call them.
        Object bridge = Shadows.shadowOf(webView).getJavascriptInterface("StoryboardAgent");
        assertEquals(firstSession, bridge.getClass().getMethod("getSessionId").invoke(bridge));
        assertEquals(Boolean.TRUE, bridge.getClass().getMethod("postEvent", String.class).invoke(bridge, "{\"type\":\"click\"}"));

        // getConfigValues(1) gives the feature's values from the crashlytics configuration plus
        // the current session id; 0 gives null.
        Map tokens = agent.getConfigValues(1);
        assertEquals("k1", tokens.get("key"));
        assertEquals(firstSession, tokens.get("sessionId"));
        assertNull(agent.getConfigValues(0));

        // A start on a running session restarts it under a new id, with no wait needed.
        agent.start(options());
        assertTrue(agent.isStarted());
        assertFalse(firstSession.equals(agent.getCurrentSessionId()));

        // optOut stops the running session at once and is remembered, so the next start is
        // excluded.
        agent.optOut(app);
        assertFalse(agent.isStarted());
        calls.clear();
        agent.start(options());
        assertEquals(List.of("onSessionExcluded"), calls);
    }

    /** With snapshots on, a tap takes a snapshot of the screen, which reaches the server when the session stops. */
    @Test
    public void tapSnapshotReachesTheServer() throws Exception {
        // The content is an EditText, so the snapshot covers an editable field.
        View root = shownActivity(EditText.class, "4111 1111 1111 1111").getWindow().getDecorView();
        // takeSnapshotRatio 100; the other tests pass 0.
        String sessionId = startRecording(100);

        tap(root);
        // The snapshot is drawn on the UI thread, whose tasks run as the main looper is idled.
        idle(2000);
        agent.stopSession();
        boolean sent = false;
        // Idles 50 ms between reads so that UI-thread work keeps running while the test waits, for
        // at most 10 s.
        for (long end = System.currentTimeMillis() + 10000; !sent && System.currentTimeMillis() < end; idle(50)) {
            for (CollectionServer.Request request : server.received()) {
                // Only a screenshot request of this session with a non-empty body counts.
                sent |= "screenshot".equals(request.kind) && sessionId.equals(request.sessionId) && request.body.length > 0;
            }
        }
        assertTrue(server.received().toString(), sent);
    }

    /** The session's events that reached the server, decrypted: each JSON upload and each event of a batch. */
    static List<String> uploadedEvents(CollectionServer server, String sessionId) throws Exception {
        List<String> events = new ArrayList<>();
        for (CollectionServer.Request request : server.received()) {
            // Requests of other sessions are skipped, so uploads of an earlier session on the same
            // server don't count.
            if (!sessionId.equals(request.sessionId)) {
                continue;
            }
            // A json body holds one event and a batch body a JSON array whose elements are added
            // one by one; other kinds are ignored.
            if ("json".equals(request.kind)) {
                events.add(decrypt(request.body));
            } else if ("batch".equals(request.kind)) {
                org.json.JSONArray batch = new org.json.JSONArray(decrypt(request.body));
                for (int i = 0; i < batch.length(); i++) {
                    events.add(batch.get(i).toString());
                }
            }
        }
        return events;
    }

    /** An upload body as the agent's encoder wrote it (IV, then AES-GCM cipher text). */
    static String decrypt(byte[] body) throws Exception {
        // The first IV_LENGTH bytes are the IV and the rest is the cipher text with a 128-bit tag
        // at its end; doFinal checks the tag and throws if the key or the body does not match.
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, DataEncoder.getEncoder().getKeyPair().second.key,
                new javax.crypto.spec.GCMParameterSpec(128, body, 0, DataEncoder.IV_LENGTH));
        return new String(cipher.doFinal(body, DataEncoder.IV_LENGTH, body.length - DataEncoder.IV_LENGTH), java.nio.charset.StandardCharsets.UTF_8);
    }
}
