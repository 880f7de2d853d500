/*
 * Turns every input the session sees into a queued event. The constructor subscribes onStoreEvent
 * to each store event type. onStoreEvent, onActivityLoaded and onOrientationChanged each build a
 * UserActionEvent and pass it to onUserAction, which checks the gates, fills in the time and
 * screen, and sends the event to process. That happens on the scheduler, or on the calling thread
 * for a fatal crash. process runs the JSON endpoint's chain, then the struggle detectors, then
 * hands the event to the queue, while onConfig replaces the monitoring flag and the detectors that
 * process reads.
 */
package unnamed;

import android.app.Activity;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The session's event processor: what the app did reaches it as user actions (touches from the
 * input layer, fragments, orientation changes) and as events of the session's store (screens,
 * network payloads, web pages, crashes, background, logs, custom events ...). Each becomes a user
 * action that runs through the processor chain on the scheduler and, unless a step discards it, has
 * its struggles found and enters the event queue; a fatal crash ends the queue as the app
 * terminates. An action after the session's inactivity time first restarts the session. Nothing is
 * taken while the agent is not started, recording is paused, the configuration does not monitor
 * the session, or the event's screen is excluded.
 */
public class EventProcessor implements InputEventType, ViewLifecycleListener, ViewEventHandler, ConfigChangeListener, ActivityLifecycleListener, OrientationChangedListener {
    public static final Logger LOG = LoggerFactory.getLogger(EventProcessor.class);

    public final EventQueue queue;
    public final EndpointSet endpoints;
    public final TaskScheduler scheduler;
    public final SessionIdHolder sessionIdHolder;
    public final EventRouter store;
    public final ActivityContext activityContext;
    public final SessionWriter writer;
    public final FatalExceptionInterceptor interceptor;
    public final ScreenTracker screens;
    public final ServiceLocator services;
    public final PluginViewRenderer pluginViewRenderer;
    public final SessionAgent agent;
    /**
     * onConfig may write this on a different thread from the one that reads it in onUserAction; it
     * is true until the first configuration arrives.
     */
    public volatile boolean monitored = true;
    /** The struggle detectors that the configuration turns on (none until it comes). */
    public volatile StruggleDetectors struggles = new StruggleDetectors(Collections.emptyMap());
    /** The struggle settings that struggles was built from. */
    public Map<SequenceEvent.AnomalyType, DetectorConfig> struggleSettings = Collections.emptyMap();

    public EventProcessor(EventQueue queue, EndpointSet endpoints, TaskScheduler scheduler, SessionIdHolder sessionIdHolder,
                          EventRouter store, ActivityContext activityContext, SessionWriter writer,
                          FatalExceptionInterceptor interceptor, ScreenTracker screens, ServiceLocator services,
                          PluginViewRenderer pluginViewRenderer, SessionAgent agent) {
        this.queue = queue;
        this.endpoints = endpoints;
        this.scheduler = scheduler;
        this.sessionIdHolder = sessionIdHolder;
        this.store = store;
        this.activityContext = activityContext;
        this.writer = writer;
        this.interceptor = interceptor;
        this.screens = screens;
        this.services = services;
        this.pluginViewRenderer = pluginViewRenderer;
        this.agent = agent;
        // Every store event type is routed here, including the ones that onStoreEvent handles only
        // in its default branch; each callback is wrapped by the interceptor before it is
        // registered.
        for (EventRouter.EventType type : EventRouter.EventType.values()) {
            store.addResultCallback(type, interceptor.wrapInterceptor(data -> onStoreEvent(type, data)));
        }
    }

    @Override
    public void onUserAction(InputEventType.EventType type, UserActionEvent event) {
        // The three gates are checked first, so a dropped action never restarts the session or
        // changes its time and screen.
        if (!agent.isStarted() || !monitored || !activityContext.isRecording()) {
            return;
        }
        if (agent.sessionTracker.checkSessionExpiry() == 1) {
            // Idle past the inactivity time: the action is recorded under a new session.
            agent.restartSession(true);
        }
        // A negative time marks the event as not yet stamped; a time the caller already set is
        // kept.
        if (event.getTime() < 0) {
            // The event's time, which the queue orders by and uploads as its timeStamp.
            event.setTime(System.currentTimeMillis());
        }
        if (event.getScreenRef() == null) {
            // The current screen, which the processors read (a fragment's or the store's event has none yet).
            ScreenTracker.ScreenNamesState screen = screens.getScreenNamesState();
            event.setScreenRef(screen);
            // The screen info is looked up for the same screen state that was just set, so the two
            // agree.
            event.setContextInfo(((Environment) services.getService(7)).getScreenInfo(screen));
        }
        // This test comes after the screen is filled in, so an event that arrives without a screen
        // is judged by the current one.
        if (screens.isExcludedScreen(event.getScreenRef())) {
            // Nothing of a screen that the settings or the configuration exclude is recorded.
            return;
        }
        // isCrashFatal is asked only for Crash actions; every other trigger takes the scheduler
        // path.
        boolean fatal = type == InputEventType.EventType.Crash && event.isCrashFatal();
        if (fatal) {
            // The app is going down: the crash is processed on this thread, and the queue ends.
            process(type, event, true);
        } else {
            // Non-fatal actions are processed later as Event tasks, so this call returns before
            // the chain runs.
            scheduler.execute(() -> process(type, event, false), TaskScheduler.TaskType.Event);
        }
    }

    public final void process(InputEventType.EventType type, UserActionEvent event, boolean terminate) {
        try {
            // Any result other than Processed, including a Discard from any step, drops the event
            // before the detectors and the queue see it.
            if (endpoints.getJsonEndpoint().process(type, event, new AnimationSegmentTracker()) != EventProcessor2.ProcessResult.Processed) {
                return;
            }
        } catch (EventException | RuntimeException e) {
            // A failing step logs and drops only this event; these exceptions reach neither the
            // scheduler nor, for a fatal crash, the crashing thread.
            LOG.logException('e', "Processing %s event failed", e, type);
            return;
        }
        // The detectors see the event after the chain has completed it and before the queue takes
        // it. The field is read once here, so a detector swap by onConfig affects only later
        // events.
        struggles.detect(event, type);
        if (terminate) {
            queue.onApplicationTerminate(event);
        } else {
            queue.addEvent(event);
        }
    }

    /** An event of the session's store as a user action. */
    public final void onStoreEvent(EventRouter.EventType type, EventData data) {
        // values is the event's data map. Each case casts the entries it needs, so a wrong type
        // under one of these keys fails here with ClassCastException.
        Map<String, Object> values = data.data;
        UserActionEvent event;
        InputEventType.EventType trigger;
        switch (type) {
            case StartScreenName:
                event = new UserActionEvent(screens.getScreenName(), GestureType.View, data.view);
                trigger = InputEventType.EventType.StartScreenName;
                break;
            case PayLoad:
                event = new UserActionEvent(data.name, unnamed.EventType.rawCapture);
                // This is the metric that EventRecorder puts under "rawhttp"; the event carries it
                // in its deviceInfo field.
                event.deviceInfo = (HttpRequestMetric) values.get("rawhttp");
                trigger = InputEventType.EventType.PayLoad;
                break;
            case Error:
                event = new UserActionEvent(data.name, GestureType.UnHandledException);
                // isFatalException counts only when it is Boolean.TRUE. A missing or other value
                // makes the crash non-fatal, so it goes through the scheduler.
                event.recordCrash((Throwable) values.get("throwable"), (Thread) values.get("thread"),
                        (Map) values.get("threadStacktraces"), (Long) values.get("timestamp"),
                        Boolean.TRUE.equals(values.get("isFatalException")));
                trigger = InputEventType.EventType.Crash;
                break;
            case PageUnload:
                event = new UserActionEvent(data.name, data.activityClass, (TimingEntry) values.get("PageUnloadMetrics"), values);
                trigger = InputEventType.EventType.PageUnload;
                break;
            case WebViewEvent:
                event = new UserActionEvent(data.name, unnamed.EventType.domEvent);
                event.setTargetView(data.view);
                event.setDetails(values);
                trigger = InputEventType.EventType.Web;
                break;
            case Debug:
                event = new UserActionEvent(data.name, unnamed.EventType.debug);
                event.setDetails(values);
                trigger = InputEventType.EventType.Debug;
                break;
            case Custom:
                event = new UserActionEvent(data.name, data.name, 0, values);
                // Its name and properties are its payload, taken now: the queue drops the extras.
                JSONObject custom = new JSONObject();
                JsonUtils.putValue(custom, "name", event.getCustomName());
                JsonUtils.putValue(custom, "properties", new JSONObject(event.getCustomExtras()));
                // The supplier returns the same JSON object each time; it is built once, above.
                event.setInteractionTarget(() -> custom);
                // The app's own event (from JS in a React Native app) has no view, which a View
                // trigger needs; as web content's events do, it goes on without view info.
                trigger = InputEventType.EventType.Web;
                break;
            case Background:
                event = new UserActionEvent(data.name, GestureType.Background);
                // Background and ActivityLoaded both use the Activity trigger; they differ in
                // gesture type, and a background event carries no view.
                trigger = InputEventType.EventType.Activity;
                break;
            case DialogPopup:
                event = new UserActionEvent(data.name, GestureType.Alert, data.view);
                trigger = InputEventType.EventType.Dialog;
                break;
            case ActivityLoaded:
                event = new UserActionEvent(data.name, GestureType.Activity, data.view);
                trigger = InputEventType.EventType.Activity;
                break;
            default:
                // ViewFocusedChanged, ViewTouched, ViewItemSelected, DomBlob and Stats reach this
                // branch; each becomes a View action that carries the data map as its details.
                event = new UserActionEvent(data.name, GestureType.View, data.view);
                event.setDetails(values);
                trigger = InputEventType.EventType.View;
                break;
        }
        // Every case ends here, so store events get the same gates, session expiry check and
        // screen fill-in as direct user actions.
        onUserAction(trigger, event);
    }

    /** An activity shown is an Activity event. */
    @Override
    public void onActivityLoaded(Object source, Activity activity, String activityName) {
        // The data is built like a store event, so a shown activity goes through the same
        // ActivityLoaded case; the decor view is the root of the activity's window.
        EventData data = new EventData(activityName);
        data.view = activity.getWindow().getDecorView();
        data.activityClass = activity.getClass();
        onStoreEvent(EventRouter.EventType.ActivityLoaded, data);
    }

    @Override
    public void onActivityCreated(Object source, Activity activity, String activityName) {
    }

    @Override
    public void onActivityPaused(Object source, Activity activity, String activityName) {
    }

    @Override
    public void onActivityStopped(Object source, Activity activity, String activityName) {
    }

    @Override
    public void onConfig(RemoteConfig2 config) {
        // A missing monitorSession value means monitored, and the cast requires a Boolean under
        // that key.
        monitored = (Boolean) config.get("monitorSession", Boolean.TRUE);
        // Each struggle's settings sit under its name; one that the configuration doesn't turn on has no detector.
        Map<SequenceEvent.AnomalyType, DetectorConfig> detectors = new HashMap<>();
        for (SequenceEvent.AnomalyType type : StruggleDetectors.buildStruggleTriggerMap().keySet()) {
            // Absent keys fall back to disabled and 0. For example, a section holding only
            // windowMs=5000 yields enabled false, window 5000, minCount 0 and tolerancePercent 0.
            RemoteConfig2 settings = config.getSection(type.value);
            detectors.put(type, new DetectorConfig((Boolean) settings.get("enabled", Boolean.FALSE), settings.getLong("windowMs", 0L),
                    (int) settings.getLong("minCount", 0L), (int) settings.getLong("tolerancePercent", 0L)));
        }
        // A repeated notice of the same settings (light mode's) keeps the detectors and what they queued.
        if (!detectors.equals(struggleSettings)) {
            struggleSettings = detectors;
            struggles = new StruggleDetectors(detectors);
        }
    }

    /** An orientation change is a Tilt user action with the new orientation. */
    @Override
    public void onOrientationChanged(OrientationMonitor monitor, int orientation) {
        // The orientation value goes into the event along with the Tilt name, and the action is
        // gated like any other.
        onUserAction(InputEventType.EventType.Tilt, new UserActionEvent(GestureType.Tilt.name(), orientation));
    }

    @Override
    public Collection getConfigTypes() {
        return RemoteConfig2.DEFAULT_KEYS;
    }
}
