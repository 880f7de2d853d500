/*
 * Turns user actions into analytics events, stores them and batches them for the current session
 * on top of BaseEventQueue. buildEvent first encrypts the text of ignored or hidden views and of
 * sensitive scroll targets, then attaches any pending remote configuration to one qualifying
 * event. buildUploadResult inserts each batch through eventDao and keeps the row ids in batchIds,
 * and nextEventsBulk hands those ids back until clearDispatchState empties the list. onEvent
 * supplies sessionIds and deviceId. eventDao is assigned here only in onConfig, which also
 * refreshes configuration, pendingMetrics and batchReporting.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONException;

public final class SessionEventStore extends BaseEventQueue implements BatchBuffer, EventListener
{
    //region Fields

    public static final Pair                                    NOOP_RESULT = Pair.create("NOOP", Collections.emptyList());

    /**
     * Metric names passed to the event builder; onConfig rebuilds the set, which holds "cpu" while
     * CPU monitoring is switched off.
     */
    public final Collection<String>                             pendingMetrics = new HashSet<>();
    /**
     * Row ids of the last batch stored by buildUploadResult; results hold this same list object,
     * so clearing it also empties any pair already handed out.
     */
    public final List<Long>                                     batchIds = new ArrayList<>();
    /**
     * Event categories that do not receive the pending configuration by default;
     * configurationParams makes an exception for userEvent actions other than PageUnload.
     */
    public final Set<EventType>                                 allowedEventTypes = new HashSet<>(Arrays.asList(
            EventType.debug,
            EventType.rawCapture,
            EventType.userEvent));

    public BatchSplitter                                        batchSplitter;
    /**
     * Copy of the latest remote configuration map; configurationParams attaches it to the next
     * qualifying event and then sets it to null, so it is sent once.
     */
    public Map                                                  configuration;
    public KeyValueStore                                        eventDao;
    public String                                               lastSessionId = null;
    public SessionIdHolder                                      sessionIds;
    public String                                               deviceId;
    public boolean                                              batchReporting = false;
    /**
     * -1 while no configuration is pending; configurationType maps 0 to "remote" and 1 to "local".
     */
    public int                                                  configurationSource = -1;
    /**
     * False once a bounded load showed nothing more stored, true again after a save that stored
     * events. Bounded loads skip storage while it is false; it starts true, as rows of an earlier
     * run may be stored.
     */
    public boolean                                              hasPersistedEvents = true;

    public final ResultFactory                                     taskFactory;
    public final Context                                        context;
    public final ConfigSource                                   cryptoConfig;
    public final ServiceLocator                                 componentLocator;

    //endregion

    //region Constructors

    public SessionEventStore(Context context,
                             AppState appState,
                             ItemCollection itemCollection,
                             RecordingPolicy recordingPolicy,
                             DiscardHandler discardHandler,
                             ResultFactory taskFactory,
                             TaskScheduler taskScheduler,
                             AppSettingsProvider appSettingsProvider,
                             ConfigSource configSource,
                             SessionTracker2 sessionTracker,
                             LightModeHandler lightModeHandler,
                             WorkRequestService workRequestService,
                             ServiceLocator componentLocator,
                             BatchSplitter batchSplitter)
    {
        super(appState, itemCollection, recordingPolicy, discardHandler, workRequestService, taskScheduler, appSettingsProvider, sessionTracker, lightModeHandler);
        this.taskFactory = taskFactory;
        this.context = context;
        this.cryptoConfig = configSource;
        this.componentLocator = componentLocator;
        this.batchSplitter = batchSplitter;
    }

    //endregion

    //region Helper Methods

    public final String encryptValue(DataEncoder dataEncoder, String value, EncryptionKey key)
    {
        // Returns null for empty text, a null key, a null encryption result or a null Base64
        // string.
        if(!TextUtils.isEmpty(value) && key != null)
        {
            byte[] encrypt = dataEncoder.encrypt(value, key);
            if(encrypt != null)
            {
                String encrypedValue = Base64.encodeToString(encrypt, Base64.NO_WRAP);
                if(encrypedValue != null)
                {
                    // The NO_WRAP Base64 text is framed as __ENC_<base64>_; bytes that encode to
                    // "QUJD" give "__ENC_QUJD_".
                    return String.format("__ENC_%s_", encrypedValue);
                }
            }
        }

        return null;
    }

    /**
     * Takes up to i stored events of the session and removes them from storage; the hasAny flag
     * marks a bounded load that may skip storage and updates hasPersistedEvents.
     */
    public final Collection<Event> loadEvents(String instanceId, int i, boolean hasAny)
    {
        // A bounded load returns nothing, without touching storage, once an earlier bounded load
        // found storage drained.
        if(hasAny && !hasPersistedEvents)
        {
            return Collections.emptyList();
        }

        final Collection<Event> events = eventDao.getBySessionWithLimit(instanceId, i);
        if(!CollectionUtils.isEmpty(events))
        {
            // Loaded rows are deleted at once, so the same rows are not returned by a second load.
            eventDao.deleteEvents(events);
        }

        if(hasAny)
        {
            // Only a full page suggests that more rows remain: with i = 50, getting 50 rows keeps
            // the flag true, while getting 30 or none sets it false.
            hasPersistedEvents = !CollectionUtils.isEmpty(events) && events.size() == i;
        }

        return events;
    }

    public final String sessionIdOf(List<Event> analyticsEvents)
    {
        // Uses the first event's session id only, cast to AnalyticsEvent; an empty list gives
        // null.
        return !analyticsEvents.isEmpty() ? ((AnalyticsEvent) analyticsEvents.get(0)).getSessionId() : null;
    }
    
    @Override
    public AnalyticsEvent buildEvent(UserActionEvent uae)
    {
        // Runs first because the builder below reads ignored views, hidden views, the interaction
        // target and the target name, all of which encryption may change.
        encryptPayloadFields(uae);
        
        // The event is marked restricted when its context info is sensitive or the action was
        // cancelled; configurationParams may consume the pending configuration here, so building
        // an event has that side effect.
        EventFactory.EventBuilder builder = EventFactory.newEventBuilder()
            .setDeviceId(deviceId)
            .setDevice(uae.getJsonPayload())
            .setUserDefinedProperties(uploadPolicy.getUserProperties())
            .setMetrics(uae.getTimer())
            .setEventType(uae.getEventCategory())
            .setCategory(uae.getTargetName())
            .setPayload(uae.getInteractionTarget())
            .setSourceContext(uae.getSourceContext())
            .setVisibleComponents(uae.getAffectedViews())
            .setTexts(uae.getIgnoredViews(), uae.isInTransitionCheck())
            .setMaskingProperties(uae.getMaskingProperties())
            .setViews(uae.getHiddenViews(), uae.isInTransitionCheck())
            .setSequence(uae.getPageInfo())
            .setSegment(uae.getScreenRef().screenName)
            .setRestricted(uae.getContextInfoValue().isSensitive() || uae.wasCancelled())
            .setTimestamp(uae.getTime())
            .setDebugInfo(configurationParams(uae))
            .setPluginTypes(uae.getPluginTypes());
        
        // The session id is read from sessionIds at build time, so onEvent must have run; the
        // builder also receives the orientation map and the pendingMetrics set.
        return new AnalyticsEventImpl(
                sessionIds.getSessionId(),
                uae.getEventCategory(),
                uae.getEventId(),
                builder.build(
                        orientationParams(uae),
                        pendingMetrics),
                uae.getFrameState(),
                uae.getTargetName(),
                uae.getViewTag());
    }

    @SuppressWarnings({"unchecked", "StatementWithEmptyBody"})
    public final void encryptPayloadFields(UserActionEvent uae)
    {
        // Service 20 is cast to DataEncoder; its key info pairs a name, later set as the target
        // name, with a map from transformation or key id to EncryptionKey.
        DataEncoder dataEncoder = (DataEncoder) componentLocator.getService(20);
        Pair<String, Map> keyInfo = dataEncoder.getKeyInfo();

        // Ignored views are used when present; hidden views are used only when there are no
        // ignored views, and then only those that have a transformation.
        Collection<ViewElementInfo> toEncrypt = uae.getIgnoredViews();
        if (CollectionUtils.isEmpty(toEncrypt))
        {
            if(!CollectionUtils.isEmpty(uae.getHiddenViews()))
            {
                toEncrypt = ((Collection<ViewElementInfo>) uae.getHiddenViews()).stream().filter(ViewElementInfo::hasTransformation).collect(Collectors.toList());
            }
        }


        if(!CollectionUtils.isEmpty(toEncrypt))
        {
            // Each view with a transformation has its text encrypted with the key for that
            // transformation; when encryptValue returns null, no encrypted text is set on the
            // view.
            toEncrypt.stream().forEach(ignoredViews ->
            {
                if(ignoredViews.hasTransformation())
                {
                    String encrypted = encryptValue(dataEncoder, ignoredViews.getText(), (EncryptionKey) keyInfo.second.get(ignoredViews.getTransformation()));
                    if(encrypted != null)
                    {
                        ignoredViews.setEncryptedText(encrypted);
                    }
                }
            });
            
            // Set whenever the list was non-empty, even if no view's text was actually encrypted.
            uae.setTargetName(keyInfo.first);
        }

        SessionInfo sessionInfo = uae.getSessionInfo();
        // A scroll target is re-encrypted only when the view acted on is sensitive, with the key of
        // the view's encryption group.
        if(sessionInfo != null && sessionInfo.sensitive && uae.getInteractionTarget() instanceof ScrollInteraction)
        {
            ScrollInteraction scrollInteraction = (ScrollInteraction) uae.getInteractionTarget();
            EncryptionKey encryptionKey = (EncryptionKey) keyInfo.second.get(sessionInfo.getKeyId());

            try
            {
                // Text, hint and label are encrypted separately with the same key; any of them
                // that encryptValue returns null for reaches the builder as null.
                uae.setInteractionTarget(ScrollInteraction.builder(scrollInteraction)
                        .withText(encryptValue(dataEncoder, scrollInteraction.getText(), encryptionKey))
                        .withHint(encryptValue(dataEncoder, scrollInteraction.getHint(), encryptionKey))
                        .withLabel(encryptValue(dataEncoder, scrollInteraction.getLabel(), encryptionKey)).build());

                uae.setTargetName(keyInfo.first);
            }
            catch (JSONException jsonException)
            {
                // The builder's checked JSONException is rethrown unchecked as WrappedException,
                // which ends building this event.
                throw new WrappedException(jsonException);    
            }
        }
    }

    public final Map<String,Object> orientationParams(UserActionEvent uae)
    {
        // One "orientation" entry holding the id that IdGenerator makes from the event type.
        HashMap<String, Object> params = new HashMap<>();
        params.put("orientation", IdGenerator.toId(uae.getEventType()));
        return params;
    }
    
    public final Map<String,Object> configurationParams(UserActionEvent uae)
    {
        HashMap<String, Object> params = new HashMap<>();
        if(configuration != null && !configuration.isEmpty())
        {
            // && binds before ||, so the configuration goes to any category outside
            // allowedEventTypes, or to a userEvent whose action is not PageUnload; debug and
            // rawCapture events never take it.
            if(!allowedEventTypes.contains(uae.getEventCategory()) || uae.getEventCategory() == EventType.userEvent && !uae.getActionTypeValue().equals(GestureType.PageUnload))
            {
                params.put("configuration", configuration);
                params.put("configurationType", configurationType());

                // Cleared after attaching so that only one event carries each configuration until
                // onConfig sets a new one.
                configuration = null;
                configurationSource = -1;
            }
        }

        if(uae.getExtras()!=null && !uae.getExtras().isEmpty())
        {
            // Extras are added last, so an extra named "configuration" or "configurationType"
            // overwrites the values set above.
            params.putAll(uae.getExtras());
        }

        return params;
    }

    public final String configurationType()
    {
        // Any other source, including -1, falls through to null.
        switch (configurationSource)
        {
            case 0:
                return "remote";
            case 1:
                return "local";
        }

        return null;
    }

    //endregion

    @Override
    public int saveEvents(Collection<Event> events)
    {
        // Storage reports how many events it inserted; that count is logged, drives the flag below
        // and is returned.
        final int saved = eventDao.insertEvents(events);
        logger.log('d', "%d events were persisted", saved);
        // A save of zero events leaves the flag as it was: rows stored before may remain.
        hasPersistedEvents |= saved > 0;
        return saved;
    }

    @Override
    public void onQueueDepleted()
    {

    }

    @Override
    public void onStop()
    {
        
    }

    //region Overridden Methods

    @Override
    public Collection<Event> encryptEvents(List<Event> eventBatch)
    {
        // Returns whatever batchSplitter.split makes of the batch; this method does no encryption
        // of its own.
        return batchSplitter.split(eventBatch);
    }

    @Override
    public boolean isBatchReporting()
    {
        // Set from the batchReporting feature flag on each onConfig.
        return batchReporting;
    }

    @Override
    public void addCrashEvents(List<Event> eventList, UserActionEvent currentEvent, boolean forceUpload)
    {
        // The current event is built and appended to the caller's list, then the whole list goes
        // to a new batch task that is started at once.
        eventList.add(buildEvent(currentEvent));
        taskFactory.createBatchTask(eventList, forceUpload).start();
    }

    @Override
    public Pair<String, List<Long>> buildUploadResult(List<Event> eventBatch)
    {
        // Cleared first so that ids from an earlier batch never mix with this one, and so that
        // after an empty batch nextEventsBulk falls back to the base queue.
        batchIds.clear();

        if(eventBatch.isEmpty())
        {
            return NOOP_RESULT;
        }
        
        // Storage appends the row id of each inserted event to batchIds.
        eventDao.insertEventsCollectingIds(eventBatch, batchIds);
        
        // The batch's session is that of its first event; a null id throws after the rows have
        // already been inserted.
        lastSessionId = sessionIdOf(eventBatch);
        if (lastSessionId == null)
        {
            throw new IllegalStateException("Unexpected state batch with no session id");
        }

        logger.log('d', "Synced batch for session %s of ids %s to db", lastSessionId, batchIds);
        // nextEventsBulk keeps returning this session and id list until clearDispatchState runs.
        return Pair.create(lastSessionId, batchIds);
    }

    @Override
    public String getCurrentSessionId()
    {
        // Null until onEvent has supplied the session id holder.
        return sessionIds != null ? sessionIds.getSessionId() : null;
    }

    @Override
    public void clearDispatchState()
    {
        batchIds.clear();
    }

    //endregion

    //region Base Overrides

    @Override
    public void onEvent(ServiceLocator instance)
    {
        // Service 22 is cast to the session id holder and service 6 to the Context passed to
        // getDeviceId.
        final SessionIdHolder identityProvider = (SessionIdHolder) instance.getService(22);
        sessionIds = identityProvider;
        deviceId = identityProvider.getDeviceId((Context) instance.getService(6));
    }

    @Override
    public boolean isEmpty3()
    {
        // Reports batchReporting, the same flag that isBatchReporting returns.
        return batchReporting;
    }

    @Override
    public boolean addAll(Iterable<AnalyticsEvent> eventList)
    {
        // The queue's result is returned unchanged; on failure the log casts the iterable to
        // Collection to report its size.
        final boolean added = eventsQueue.offerAll(eventList);
        if (!added)
        {
            logger.log('e', "Failed adding chunk of %d events into the event queue", ((Collection<AnalyticsEvent>) eventList).size());
        }

        return added;
    }

    @Override
    public void clear()
    {
        // Only logs a warning; no stored or queued events are removed.
        logger.log('w', "onCrawlingFailure");
    }

    @Override
    public Collection<Event> loadEventsFromDatabase(String instanceId, int amount)
    {
        // Integer.MAX_VALUE marks an unbounded load, which always reads storage and leaves
        // hasPersistedEvents unchanged; any other amount is a bounded load.
        return loadEvents(instanceId, amount, amount != Integer.MAX_VALUE);
    }

    @Override
    public Pair<String, List<Long>> nextEventsBulk()
    {
        // A batch stored by buildUploadResult and not yet cleared is offered again before the base
        // queue is asked.
        if(!batchIds.isEmpty())
        {
            return Pair.create(lastSessionId, batchIds);
        }

        return super.nextEventsBulk();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onConfig(final RemoteConfig2 configuration)
    {
        // The base class handles the config first; the map is then copied, so clearing it in
        // configurationParams leaves the config object untouched.
        super.onConfig(configuration);
        
        this.configuration = new HashMap((configuration).asMap());
        this.configurationSource = configuration.getType();

        // takeSnapshot defaults to true; when it is false, temporary events are persisted,
        // AnalyticsEventImpl is reset, and each queued event is detached and released.
        if(!(boolean) configuration.get("takeSnapshot", true))
        {
            persistTempEvents();

            AnalyticsEventImpl.reset();
            for (Event event : eventsQueue)
            {
                AnalyticsEvent analyticsEvent = (AnalyticsEvent) event;
                analyticsEvent.detach();
                analyticsEvent.release();
            }
        }
        
        // Rebuilt on every config, so "cpu" is present only while the latest config switches CPU
        // monitoring off.
        pendingMetrics.clear();

        if(!(boolean) configuration.get("monitorMetrics.cpu", true))
        {
            pendingMetrics.add("cpu");
        }
        
        // diskBackupEnabled comes from the base class; the crawl task is scheduled once with no
        // delay, and a scheduling failure is only logged.
        if(diskBackupEnabled)
        {
            try
            {
                logger.log('i', "disk backup is permitted. preceding with database crawling task.");
                taskScheduler.scheduleOnce(new DatabaseCrawlTask(this, context), TaskScheduler.TaskType.Custom, false, 0L);
            }
            catch (SchedulerException e)
            {
                logger.logException('e', "failed performing database crawling task", e);
            }
        }
        
        batchReporting = cryptoConfig.isEnabled(Feature2.batchReporting);

        // A new storage object is created on every config and replaces the previous eventDao.
        eventDao = new EventStorageProvider(context).createStorage();
    }

    //endregion
}
