/*
 * Builds analytics records from UserActionEvents and hands crash batches to a ResultFactory, as a
 * BaseEventQueue that keeps no database of its own. The storage hooks do nothing useful here:
 * saving returns -1, loading returns null, encryption hands the list back, building an upload
 * result throws, and batch reporting is off. buildEvent reuses a record already attached to the
 * event and calls buildRecord only when there is none. addCrashEvents appends a freshly built
 * record to a copy of the buffer and starts a batch task with it at once.
 */
package unnamed;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class DomStoreCoordinator extends BaseEventQueue {
    /**
     * The logger is keyed by BaseEventQueue.class, so entries written here appear under the base
     * class's logger.
     */
    public static final Logger LOG = LoggerFactory.getLogger(BaseEventQueue.class);
    public final Context appContext;
    public final SessionIdHolder sessionIdHolder;
    public final ResultFactory sessionTaskFactory;

    public DomStoreCoordinator(Context appContext
            , SessionIdHolder sessionIdHolder
            , AppState timeline
            , ItemCollection eventsHolder
            , RecordingPolicy policy
            , DiscardHandler storage
            , WorkRequestService adapter
            , TaskScheduler executorService
            , AppSettingsProvider appSettingsProvider
            , ResultFactory sessionTaskFactory
            , SessionTracker2 snapshotTracker
            , LightModeHandler lightModeTask) {
        super(timeline, eventsHolder, policy, storage, adapter, executorService, appSettingsProvider, snapshotTracker, lightModeTask);
        this.appContext = appContext;
        this.sessionIdHolder = sessionIdHolder;
        this.sessionTaskFactory = sessionTaskFactory;
    }

    /**
     * The builder is finished with an empty map and an empty set, and the record's sixth argument
     * is null. The event category is used twice: as the builder's event type and as the record's
     * own category.
     */
    public final AnalyticsEvent buildRecord(UserActionEvent userActionEvent) {
        // The builder takes the device id, while the record below carries the session id from
        // sessionIdHolder.
        EventFactory.EventBuilder eventBuilder = EventFactory.newEventBuilder().setDeviceId(this.sessionIdHolder.getDeviceId(this.appContext)).setDevice(userActionEvent.getJsonPayload()).setMetrics(userActionEvent.getTimer()).setEventType(userActionEvent.getEventCategory()).setPayload(userActionEvent.getInteractionTarget()).setTimestamp(userActionEvent.getTime()).setSegment(userActionEvent.getScreenRef().screenName);
        return new AnalyticsEventImpl(this.sessionIdHolder.getSessionId(), userActionEvent.getEventCategory(), userActionEvent.getEventId(),
                eventBuilder.build(Collections.emptyMap(), Collections.emptySet()), userActionEvent.getFrameState(), null,
                userActionEvent.getViewTag());
    }

    @Override
    public int saveEvents(Collection events) {
        LOG.log('i', "Dom coordinator onStoreEventsSync, not supported at the moment");
        return -1;
    }

    @Override
    public Event buildEvent(UserActionEvent userActionEvent) {
        // A record already carried by the event is returned unchanged, so buildRecord, with its
        // device-id lookup, runs only for events that carry none.
        Event event = userActionEvent.getSourceInfo();
        if (event == null) {
            event = this.buildRecord(userActionEvent);
        }

        return event;
    }

    @Override
    public Collection loadEventsFromDatabase(String sessionId, int max) {
        return null;
    }

    @Override
    public Collection encryptEvents(List events) {
        return events;
    }

    @Override
    public boolean isBatchReporting() {
        return false;
    }

    @Override
    public void addCrashEvents(List buffer, UserActionEvent userActionEvent, boolean sync) {
        // The copy keeps the add below from changing the caller's buffer.
        List events = new ArrayList(buffer);
        // The crash record goes last, where the batch task looks for it.
        events.add(this.buildRecord(userActionEvent));
        // The sync flag is passed straight through as createBatchTask's boolean, and the task is
        // started here without being kept.
        this.sessionTaskFactory.createBatchTask(events, sync).start();
    }

    @Override
    public Pair buildUploadResult(List eventData) {
        throw new UnsupportedOperationException("Dom Blob events does not support db integration");
    }

    @Override
    public String getCurrentSessionId() {
        return null;
    }

    @Override
    public void clearDispatchState() {
    }

    @Override
    public void onConfig(RemoteConfig2 cfg) {
        LOG.log('i', "onConfig");
        super.onConfig(cfg);
    }
}
