/*
 * Drives the React Native module the way a host app does, from its package through the calls JS
 * makes, against a local collection server that serves the configuration and receives uploads.
 * setUp builds an activity with three views registered under React tags 3, 4 and 5. It then
 * creates the module and adds it to the host context. Each test starts a session through the
 * module and waits for the device events JS would hear, or reads the server's decrypted uploads
 * after stop. The agent is a static singleton, so setUp resets its static state and tearDown stops
 * it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdevel.StoryboardPackage;
import com.evdevel.StoryboardReactModule;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.modules.network.NetworkingModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import stubs.react.HostReactContext;
import stubs.server.CollectionServer;

/**
 * The React Native module as a host runs it (the host stand-in supplying React Native's part):
 * made by its package, called as JS calls it, against the collection server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StoryboardReactModuleTest {
    /**
     * Well-formed app id under which the server holds the configuration; the failure case uses a
     * string that is not one.
     */
    static final String APP_ID = "0f8fad5b-d9cb-469f-a165-70867728950e";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Callbacks may fire off the test thread, so a copy-on-write list is used so that reads never
     * fail during a write.
     */
    final List<Object> results = new CopyOnWriteArrayList<>();
    final Callback success = args -> results.add(args[0]);
    /**
     * The prefix keeps error answers apart from success values in the single results list.
     */
    final Callback error = args -> results.add("error: " + args[0]);
    CollectionServer server;
    HostReactContext host;
    StoryboardReactModule module;
    ActivityController<Activity> activity;
    TextView card;
    Button buy;
    FrameLayout web;

    @Before
    public void setUp() throws Exception {
        // The configuration disables batching, so every event arrives as its own upload, and it
        // supplies the integration values that the link and token tests read back.
        server = new CollectionServer(0).start();
        // Without batch reporting, so that each event is its own upload with its own category.
        server.putConfig(APP_ID, "{\"monitorSessionRatio\":100,\"useRpc\":false,\"threadExecutor\":true,\"batchReporting\":false,"
                + "\"crashlytics\":{\"url\":\"https://replay.test\"},\"appsflyer\":{\"devKey\":\"af-1\"}}");
        // The agent fetches its configuration and uploads over the network, which needs these
        // permissions in the test environment.
        Shadows.shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
        // Both are static and survive earlier tests; without the reset, a new start could find a
        // session already in place.
        BaseConfigManager.initialized.set(false);
        NullSessionRecorder.instance = null;
        activity = Robolectric.buildActivity(Activity.class).setup();
        LinearLayout root = new LinearLayout(activity.get());
        card = new TextView(activity.get());
        buy = new Button(activity.get());
        web = new FrameLayout(activity.get());
        // The WebView sits inside a container so that trackView on tag 5 must look through the
        // container to find it.
        web.addView(new WebView(activity.get()));
        root.addView(card);
        root.addView(buy);
        root.addView(web);
        activity.get().setContentView(root);
        host = new HostReactContext(app);
        host.setCurrentActivity(activity.get());
        // Odd React tags are the legacy renderer's, even ones Fabric's.
        host.registerView(3, card);
        host.registerView(4, buy);
        host.registerView(5, web);
        // The module is obtained by name from its package, as the host would get it, and is then
        // registered so that host-side lookups find it.
        module = (StoryboardReactModule) new StoryboardPackage().getModule("Storyboard", host);
        host.addNativeModule(module);
    }

    @After
    public void tearDown() throws Exception {
        // Stops the singleton agent before the server goes away, so no upload is left aimed at a
        // closed server.
        SessionAgentTest.stop(NullSessionRecorder.getInstance());
        server.stop();
        activity.pause().stop().destroy();
        // Removes the network hook that the networking test may have installed through React
        // Native's client builder.
        NetworkCaptureTest.unhook();
    }

    /** Starts a session as JS does, with a listener, and waits until it has started. */
    void start() throws Exception {
        // The listener is added before start because JS hears device events only after it adds a
        // listener, as startIsHeardByJsWhileItListens shows.
        module.addListener("SessionStartedWithConfiguration");
        // The start call excludes the "Settings" screen, turns crash reporting on and uses a
        // sample rate of 100, so every session is monitored.
        module.start(server.url(), APP_ID, false, false, Arguments.fromList(List.of("Settings")), true, 100, "cmd-1");
        awaitEvent("SessionStartedWithConfiguration");
    }

    List<String> eventNames() {
        List<String> names = new ArrayList<>();
        for (HostReactContext.DeviceEvent event : host.deviceEvents) {
            names.add(event.name);
        }
        return names;
    }

    void awaitEvent(String name) throws Exception {
        // Polls for up to ten seconds, letting the agent run for 20 ms between checks, and stops
        // as soon as the event appears.
        for (long end = System.currentTimeMillis() + 10000; !eventNames().contains(name) && System.currentTimeMillis() < end; ) {
            SessionAgentTest.idle(20);
        }
        // The message lists the events that did arrive, so a timeout shows what JS heard instead.
        assertTrue(name + " in " + eventNames(), eventNames().contains(name));
    }

    /** The session's JSON uploads, decrypted, once the session has stopped. */
    List<String> uploadsAfterStop(String sessionId, int atLeast) throws Exception {
        // Stopping makes the session upload what it still holds, so the server is read only after
        // it.
        module.stop();
        List<String> uploads = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 10000; uploads.size() < atLeast && System.currentTimeMillis() < end; ) {
            SessionAgentTest.idle(50);
            // Each poll reads the server's full list again, so the old copy is cleared to avoid
            // counting uploads twice.
            uploads.clear();
            uploads.addAll(SessionAgentTest.uploadedEvents(server, sessionId));
        }
        return uploads;
    }

    SessionAgent agent() {
        return NullSessionRecorder.getInstance();
    }

    /**
     * A start with the project key, app id, excluded screens, crash reporting and a sample rate:
     * the session starts and its events reach the server, but JS hears of it only while it
     * listens; a sample rate of 0 excludes the session, and a bad app id ends in
     * SessionFailedWithError.
     */
    @Test
    public void startIsHeardByJsWhileItListens() throws Exception {
        // A session listener on the agent sees the session even though JS has added no listener;
        // the list is read on the test thread while other threads may write it.
        List<String> calls = new CopyOnWriteArrayList<>();
        agent().addSessionListener(TestDoubles.sessionRecorder(calls, new ArrayList<>()));
        module.start(server.url(), APP_ID, false, false, Arguments.fromList(List.of("Settings")), true, 100, "cmd-1");
        for (long end = System.currentTimeMillis() + 10000; !calls.contains("onSessionStarted") && System.currentTimeMillis() < end; ) {
            SessionAgentTest.idle(20);
        }
        assertEquals(List.of("onSessionInitialized", "onSessionStarted"), calls);
        // No JS listener was added, so no device event reached JS.
        assertEquals(List.of(), eventNames());
        assertTrue(agent().screenTracker.excludedScreens.contains("Settings"));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        module.startScreen("Checkout");
        SessionAgentTest.idle(300);
        // Added just before stop, so SessionStopped is the first event JS hears.
        module.addListener("SessionStopped");
        assertFalse(uploadsAfterStop(agent().getCurrentSessionId(), 1).isEmpty());
        assertEquals("SessionStopped", eventNames().get(0));
        // The stop's last upload answers with the clse, which JS hears, before the agent lets go.
        SessionAgentTest.stop(agent());
        // Cleared so that the next two starts' events can be compared on their own.
        host.deviceEvents.clear();

        // A sample rate of 0 excludes the session.
        module.start(server.url(), APP_ID, false, false, Arguments.createArray(), false, 0, null);
        awaitEvent("SessionExcludedWithReason");
        module.start(server.url(), "not-an-app-id", false, false, Arguments.createArray(), false, 100, null);
        awaitEvent("SessionFailedWithError");
        assertEquals(List.of("SessionExcludedWithReason", "SessionFailedWithError"), eventNames());
        // The failure event at index 1 carries an error text naming the appid.
        assertTrue(host.deviceEvents.get(1).value().toString().contains("appid"));
    }

    /** stop; optOut stops the session and is remembered (the next start is excluded) until optIn; pause and resume. */
    @Test
    public void stopOptOutAndPause() throws Exception {
        start();
        assertEquals(List.of("SessionInitialized", "SessionStartedWithConfiguration"), eventNames());
        // Pausing only stops the recorder; the session itself keeps running.
        module.pauseSession();
        assertFalse(agent().sessionRecorder.isRecording());
        module.resumeSession();
        assertTrue(agent().sessionRecorder.isRecording());

        // Opting out ends the running session, and the opt-out stays in force for later starts.
        module.optOut();
        assertFalse(agent().isStarted());
        module.start(server.url(), APP_ID, false, false, Arguments.createArray(), false, 100, null);
        // While opted out, a start does not start the agent and is instead reported as an
        // exclusion.
        assertFalse(agent().isStarted());
        module.optIn();
        module.start(server.url(), APP_ID, false, false, Arguments.createArray(), false, 100, null);
        assertTrue(agent().isStarted());
        // The session after the opt-in loads its configuration again.
        for (long end = System.currentTimeMillis() + 10000; eventNames().size() < 6 && System.currentTimeMillis() < end; ) {
            SessionAgentTest.idle(20);
        }
        // The six events are the first session's start, the stop caused by optOut, the exclusion
        // of the start while opted out and the start after optIn.
        assertEquals(List.of("SessionInitialized", "SessionStartedWithConfiguration", "SessionStopped",
                "SessionExcludedWithReason", "SessionInitialized", "SessionStartedWithConfiguration"), eventNames());
        module.stop();
        assertFalse(agent().isStarted());
        // Only the events after the first six are searched, so this SessionStopped must come from
        // the final stop.
        assertTrue(eventNames().subList(6, eventNames().size()).contains("SessionStopped"));
    }

    /** The screen calls: visits of named screens and a timed screen load reach the server as unload events. */
    @Test
    public void screensReachTheServer() throws Exception {
        start();
        String sessionId = agent().getCurrentSessionId();
        module.startScreen("Checkout");
        // The delayed start opens Cart 100 ms later, so the idle that follows covers the delay.
        module.startScreenWithDelay("Cart", 100);
        SessionAgentTest.idle(300);
        module.notifyScreenLoadBegin("Cart");
        Thread.sleep(50);
        module.notifyScreenLoaded("Cart");
        Thread.sleep(50);
        module.notifyScreenUnload("Cart");
        module.endScreen();
        SessionAgentTest.idle(300);

        // Waits for at least five uploads, enough to hold the screens' events and the timed load.
        List<String> uploads = uploadsAfterStop(sessionId, 5);
        List<String> screens = new ArrayList<>();
        // Screens are read back from the recorder's visits in the order they were opened.
        for (ScreenRecorder.Visit visit : agent().getScreenRecorder().getVisits()) {
            screens.add(visit.screenName);
        }
        assertEquals(List.of("Checkout", "Cart"), screens);
        // The visits' ends and the timed load: render time from begin to loaded, then dwell time.
        assertEquals(uploads.toString(), 3, uploads.stream().filter(json -> json.contains("\"dwellTime\"")).count());
        assertEquals(uploads.toString(), 1, uploads.stream().filter(json -> json.contains("\"renderTime\"")).count());
    }

    /** Nothing of a screen in start's exclusion list is recorded; recording goes on with the next screen that is not excluded. */
    @Test
    public void excludedScreenIsNotRecorded() throws Exception {
        start();
        String sessionId = agent().getCurrentSessionId();
        // Taps go to the decor view, so they land on whichever screen is current.
        View root = activity.get().getWindow().getDecorView();
        module.startScreen("Settings");
        SessionAgentTest.idle(300);
        // This tap happens while the excluded Settings screen is current, so it must leave no
        // trace.
        SessionAgentTest.tap(root);
        module.startScreen("Cart");
        SessionAgentTest.idle(300);
        SessionAgentTest.tap(root);
        SessionAgentTest.idle(300);

        List<String> uploads = uploadsAfterStop(sessionId, 2);
        // No upload may carry Settings as its segment.
        assertFalse(uploads.toString(), uploads.toString().contains("\"segment\":\"Settings\""));
        // The screen's own event and the tap.
        List<String> cart = uploads.stream().filter(json -> json.contains("\"segment\":\"Cart\"")).collect(Collectors.toList());
        assertEquals(uploads.toString(), 2, cart.size());
        assertEquals(uploads.toString(), 1, cart.stream().filter(json -> json.contains("\"gesture\":\"Tap\"")).count());
    }

    /** sessionId and generateSessionLink answer with an error before a session, and with its id and link while it runs. */
    @Test
    public void sessionIdAndLink() throws Exception {
        // Neither call can answer before start, so both fail with their own messages.
        module.sessionId(success, error);
        module.generateSessionLink(success, error);
        assertEquals(List.of("error: error retrieving session id", "error: error creating session link"), results);

        start();
        results.clear();
        module.sessionId(success, error);
        module.generateSessionLink(success, error);
        String sessionId = agent().getCurrentSessionId();
        assertEquals(List.of(sessionId, "https://replay.test/integration_id:" + sessionId + "/replay?timeframe=month_1"), results);
    }

    /** Integration values and readiness for crashlytics and appsflyer (any case); an unknown or empty type is an error. */
    @Test
    public void integrationTokens() throws Exception {
        start();
        module.integrationTokens("crashlytics", success, error);
        // A mixed-case type name still finds its lowercase entry in the configuration.
        module.integrationTokens("AppsFlyer", success, error);
        module.integrationTokens("other", success, error);
        module.integrationTokens("", success, error);
        module.isIntegrationTokensReady("crashlytics", success, error);
        module.isIntegrationTokensReady(null, success, error);

        // Results follow call order: 0 and 1 are the two integration maps, 2 and 3 are errors for
        // the unknown and empty types, 4 is readiness true, and 5 is the null type's error.
        assertEquals("https://replay.test", ((Map<?, ?>) ((com.facebook.react.bridge.ReadableMap) results.get(0)).toHashMap()).get("url"));
        assertEquals("af-1", ((com.facebook.react.bridge.ReadableMap) results.get(1)).getString("devKey"));
        assertEquals(List.of("error: integrationTokens must have a valid integration type parameter",
                "error: integrationTokens must have a valid integration type parameter", true,
                "error: isIntegrationTokensReady must have a valid integration type parameter"), results.subList(2, 6));
    }

    /**
     * Views found by React tag (legacy and Fabric): a sensitive view is masked with its touch mode
     * and analytics left out, until its hiding is disabled; a tag names a view; a WebView inside a
     * container is tracked.
     */
    @Test
    public void viewsByReactTag() throws Exception {
        start();
        // Tag 3 is the TextView; it is masked with touches turned off and left out of analytics.
        module.setViewAsSensitive(3, JavaOnlyMap.of("touchMode", "NONE", "omitAnalytics", true));
        module.setViewTag(4, "buy-button");
        module.trackView(5);
        // The test completes a host UI batch before checking, so the tag-based view changes have
        // been applied.
        host.onBatchComplete();
        SessionAgentTest.idle(100);

        // The rules the recording applies to the view on its screen.
        ScreenInfo screen = ((MaskingRulesManager) agent().getMaskingConfig()).resolveViewScreen(card);
        ViewInfo info = screen.getViewFlags(card, null, false);
        assertTrue(info.isMasked());
        assertEquals(ViewInfo.TouchMode.NONE, info.getTouchSensitivity());
        assertTrue(info.isOmitAnalytics());
        assertEquals("buy-button", agent().getTracker().getTag(buy));
        WebView webView = (WebView) web.getChildAt(0);
        // Tracking a WebView turns on JavaScript and adds a bridge object named StoryboardAgent.
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(Shadows.shadowOf(webView).getJavascriptInterface("StoryboardAgent") != null);

        module.disableViewHiding(3);
        host.onBatchComplete();
        SessionAgentTest.idle(100);
        // The same screen object is asked again, so the change came from disableViewHiding alone.
        assertFalse(screen.getViewFlags(card, null, false).isMasked());
    }

    /** reportEvent reaches the server as a custom event; the upload's answer updates the CLSE, which JS hears. */
    @Test
    public void customEventAndClse() throws Exception {
        start();
        String sessionId = agent().getCurrentSessionId();
        module.startScreen("Checkout");
        SessionAgentTest.idle(300);
        module.reportEvent("Purchase", JavaOnlyMap.of("amount", 9.99));
        SessionAgentTest.idle(300);
        List<String> uploads = uploadsAfterStop(sessionId, 2);
        // If no custom event was uploaded, the whole upload list becomes the failure message.
        String custom = uploads.stream().filter(json -> json.contains("\"custom\":")).findFirst().orElse(uploads.toString());
        assertTrue(custom, custom.contains("\"custom\":{\"name\":\"Purchase\",\"properties\":{\"amount\":9.99}}"));
        // Each event carries its time and its screen.
        assertTrue(custom, custom.contains("\"segment\":\"Checkout\""));
        // An event whose time was never set would carry -1.
        assertFalse(uploads.toString(), uploads.toString().contains("\"timeStamp\":-1"));

        List<String> categories = new ArrayList<>();
        for (CollectionServer.Request request : server.received()) {
            if ("json".equals(request.kind)) {
                // Each JSON upload names its event category in its Cookie header; for "a=1;
                // CLSEVENT=custom; b=2" the regex leaves "custom".
                categories.add(request.header("Cookie").replaceAll(".*CLSEVENT=([^;]*).*", "$1"));
            }
        }
        assertTrue(categories.toString(), categories.contains("custom"));
        awaitEvent("ClseUpdated");
        // The ClseUpdated event nests the new value under message, then clse.
        Map<?, ?> clse = (Map<?, ?>) ((Map<?, ?>) host.deviceEvents.get(eventNames().indexOf("ClseUpdated")).value()).get("message");
        // The value JS hears must equal the token the server issued for this session.
        assertEquals(server.sessionTokens.get(sessionId), clse.get("clse"));
    }

    /**
     * With okhttpCapture on, a JS request that React Native's networking sends (its OkHttp client
     * built through the module's client hook) reaches the server as a rawCapture event.
     */
    @Test
    public void networkingRequestIsCaptured() throws Exception {
        // A second server plays the app's own backend, so the captured request goes somewhere
        // other than the collection server.
        CollectionServer appServer = new CollectionServer(0).start();
        String appUrl = appServer.url() + "/shop/s1/json/1";
        // This replaces setUp's configuration: it turns on capture through React Native's OkHttp
        // client and keeps raw captures only for status 200.
        server.putConfig(APP_ID, "{\"monitorSessionRatio\":100,\"useRpc\":false,\"threadExecutor\":true,\"okhttpCapture\":true,\"rawCapture\":{\"statusCodes\":[200]}}");
        start();
        String sessionId = agent().getCurrentSessionId();

        // The request is sent through React Native's own networking module, so it takes the client
        // the module's hook built.
        new NetworkingModule(host).sendRequest("POST", appUrl, 1, JavaOnlyArray.of(JavaOnlyArray.of("Content-Type", "application/json")),
                JavaOnlyMap.of("string", "{\"item\":7}"), "text", false, 0, false);
        // The networking module fires this event when the response comes back, so the request is
        // known to be done before anything is counted.
        awaitEvent("didCompleteNetworkResponse");
        // The session's events are uploaded once it has a screen.
        module.startScreen("Cart");
        SessionAgentTest.idle(300);
        appServer.stop();
        // Exactly one URL is captured: the app request's. The collection server's own uploads are
        // never captured.
        assertEquals(List.of(appUrl), SessionAgentTest.capturedUrls(uploadsAfterStop(sessionId, 2)));
    }

    /** With crash reporting off, a crash is not recorded; a restart follows its start's choice. */
    @Test
    public void crashReportingOffRecordsNoCrash() throws Exception {
        module.addListener("SessionStartedWithConfiguration");
        // Crash reporting is off for this start.
        module.start(server.url(), APP_ID, false, false, Arguments.createArray(), false, 100, "t");
        awaitEvent("SessionStartedWithConfiguration");
        String sessionId = agent().getCurrentSessionId();
        Thread crash = new Thread(() -> {
            // The exception is left uncaught so that it reaches whatever default handler is
            // installed.
            throw new IllegalStateException("boom");
        });
        crash.start();
        crash.join();
        SessionAgentTest.idle(1000);
        // No events were stored for the session, so the crash was not recorded.
        assertNull(new EventStorageProvider(app).createStorage().getBySession(sessionId));

        // The same session is started again with crash reporting on, and the handler gets
        // installed, so each start applies its own choice.
        module.start(server.url(), APP_ID, false, false, Arguments.createArray(), true, 100, "t");
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
    }

    /** With Firebase performance monitoring in the app (a test class) and rawCapture on, JS hears the SDK's warning. */
    @Test
    public void captureBesideFirebaseWarnsJs() throws Exception {
        // An empty rawCapture entry is enough to turn capture on, and that is what triggers the
        // warning alongside the Firebase performance class on the test classpath.
        server.putConfig(APP_ID, "{\"monitorSessionRatio\":100,\"useRpc\":false,\"threadExecutor\":true,\"rawCapture\":{}}");
        module.addListener("SessionWarning");
        module.start(server.url(), APP_ID, false, false, Arguments.createArray(), true, 100, "t");
        awaitEvent("SessionWarning");
        Map<?, ?> warning = (Map<?, ?>) host.deviceEvents.get(eventNames().indexOf("SessionWarning")).value();
        // The warning text is wrapped under the message key of the event value.
        assertTrue(warning.toString(), warning.get("message").toString().contains("detected both Firebase performance monitoring"));
    }
}
