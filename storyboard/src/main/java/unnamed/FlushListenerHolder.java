/*
 * Routes the React Native module's static calls to the agent returned by
 * NullSessionRecorder.getInstance(), fetching it anew on each call. Calls that act on a live
 * session go through running(), which returns null before start, so they quietly do nothing.
 * Configuration, opt-in and lookup calls use agent() directly. Screen timing lives in two static
 * maps keyed by screen name: beginScreenLoad and screenLoaded stamp them, and screenUnload removes
 * both entries, builds the spans and hands them to send like any other event.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * The agent's static face for the React Native module: each call goes to
 * NullSessionRecorder.getInstance(). Calls that need a running session do nothing before start.
 * A screen's load is timed here: from beginScreenLoad to screenLoaded is its render time, from
 * screenLoaded to screenUnload its dwell time, and both go with the unload as a PageUnload event.
 */
public final class FlushListenerHolder {
    /**
     * Concurrent maps let the timing calls arrive from different threads; they reject null keys,
     * so a null screen name throws NullPointerException.
     */
    public static final Map<String, Long> loadStarts = new ConcurrentHashMap<>();
    public static final Map<String, Long> loadEnds = new ConcurrentHashMap<>();

    private FlushListenerHolder() {
    }

    public static SessionAgent agent() {
        return NullSessionRecorder.getInstance();
    }

    /** The agent while a session runs, else null. */
    public static SessionAgent running() {
        SessionAgent agent = agent();
        return agent.isStarted() ? agent : null;
    }

    public static void setSessionListener(SessionListener listener) {
        agent().addSessionListener(listener);
    }

    /** A start that the checks refuse is also told to the session listeners as a failure. */
    public static void start(SessionConfig config) throws FlushException {
        try {
            agent().start(config);
        } catch (FlushException e) {
            // The observer is told before the exception is rethrown, so the caller still sees the
            // failure.
            agent().getSessionObserver().onSessionFailed(e);
            throw e;
        }
    }

    public static void stop() {
        agent().stopSession();
    }

    public static void optIn(Context context) {
        agent().optIn(context);
    }

    public static void optOut(Context context) {
        agent().optOut(context);
    }

    public static void startScreenWithDelay(String screenName, int delay) {
        SessionAgent agent = running();
        if (agent != null) {
            agent.startScreenWithDelay(screenName, delay);
        }
    }

    public static void startScreen(String screenName) {
        startScreenWithDelay(screenName, 0);
    }

    public static void endScreen() {
        SessionAgent agent = running();
        if (agent != null) {
            agent.endScreen();
        }
    }

    public static void beginScreenLoad(String screenName) {
        loadStarts.put(screenName, System.currentTimeMillis());
    }

    public static void screenLoaded(String screenName) {
        loadEnds.put(screenName, System.currentTimeMillis());
    }

    /**
     * Sends the screen's timing: a load never begun starts when it was loaded, and a screen never
     * loaded is loaded when it unloads.
     */
    public static void screenUnload(String screenName) {
        long now = System.currentTimeMillis();
        // Both entries are removed, so a later load of the same screen starts fresh.
        Long loaded = loadEnds.remove(screenName);
        Long begun = loadStarts.remove(screenName);
        // E.g. begun at 1000, loaded at 1400 and unloaded at 5400 gives a render span of 1000 to
        // 1400 and a dwell span of 1400 to 5400; with no screenLoaded, the render span ends at
        // 5400 and the dwell span runs from 5400 to 5400.
        long end = loaded != null ? loaded : now;
        long start = begun != null ? begun : end;
        TimingEntry timing = new TimingEntry(new TimingEntry.Span(start, end), new TimingEntry.Span(end, now));
        Map<String, Object> data = new HashMap<>();
        data.put("PageUnloadMetrics", timing);
        send(EventRouter.EventType.PageUnload, new EventData(screenName, data));
    }

    /** A custom event with the app's properties (null for none). */
    public static void reportEvent(String eventName, Map<String, Object> properties) {
        // A null properties map becomes an empty one, so EventData always receives a map from this
        // path.
        send(EventRouter.EventType.Custom, new EventData(eventName, properties != null ? properties : new HashMap<>()));
    }

    public static void send(EventRouter.EventType type, EventData data) {
        // Events sent while the agent is not started are dropped without notice.
        SessionAgent agent = running();
        if (agent != null) {
            agent.getSessionStore().onEvent(type, data);
        }
    }

    /**
     * The module sets it from the session's start callback, which the configuration fetch may
     * raise before the agent counts as started, so only the agent's service client is needed.
     */
    public static void setClseUpdateListener(Consumer<String> listener) {
        SessionAgent agent = agent();
        // If the service client is still null, the listener is dropped without notice.
        if (agent.serviceClient != null) {
            agent.addSnapshotConsumer(listener);
        }
    }

    public static String getSessionId() {
        return agent().getCurrentSessionId();
    }

    public static Map<String, String> getIntegrationTokens(int featureType) {
        return (Map<String, String>) agent().getConfigValues(featureType);
    }

    public static boolean isIntegrationTokensReady(int featureType) {
        return agent().isFeatureEnabled(featureType);
    }

    public static void pauseSession() {
        // Pausing only switches recording off on a running session; before start it does nothing.
        SessionAgent agent = running();
        if (agent != null) {
            agent.setRecordingEnabled(false);
        }
    }

    public static void resumeSession() {
        SessionAgent agent = running();
        if (agent != null) {
            agent.setRecordingEnabled(true);
        }
    }

    public static void applyVisibility(View view, ViewInfo viewInfo) {
        // Acts on the agent even before start, unlike the session calls above.
        agent().getMaskingConfig().hideView(view, viewInfo);
    }

    public static void disableViewHiding(View view) {
        agent().getMaskingConfig().unMaskView(view, null);
    }

    public static Tracker getViewTagger() {
        return agent().getTracker();
    }

    public static boolean trackView(View view) throws FlushException {
        return agent().trackView(view);
    }

    public static String generateSessionLink() {
        return agent().getReplayUrl();
    }
}
