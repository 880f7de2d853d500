/*
 * Buffers user action events for upload. Raw events go to the storage handler first. They become
 * queue entries through buildEvent when the combined size passes maxQueueSizeBytes, or when a
 * batch, crash payload or flush needs them. A batch handed out by nextEventsBatch or
 * nextEventsBulk stays in currentCache until updateResultForDispatch reports the outcome, and
 * asking for another batch meanwhile throws. Overflow is relieved by saving drained events to the
 * database or by discarding them. Queue work is done under queueLock, taken with a 5-second
 * tryLock, and the work is skipped when that times out.
 */
package unnamed;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Generic {@link unnamed.EventQueue}
 */
public abstract class BaseEventQueue implements EventQueue, unnamed.QueueLifecycle {

    public static final Logger logger = LoggerFactory.getLogger(BaseEventQueue.class);

    /**
     * Scratch list that storage hands raw events into before buildAndSubmitEvents converts them;
     * each caller shown fills it while holding queueLock and clears it afterwards.
     */
    public final List<UserActionEvent> tempEvents = new ArrayList<>();
    /**
     * One-shot flag: the first successful dispatch with positive latency clears it, so the
     * light-mode switch is considered at most once per instance.
     */
    public boolean lightModeCheckPending = true;
    public Boolean diskBackupEnabled = true;
    /**
     * Counts a collection by its element count; getAllEvents passes it to drain instead of a
     * byte-based limiter.
     */
    public final unnamed.ItemCounter sizeCalculator = Collection::size;
    /**
     * 0 until a batch is requested, then 1 after nextEventsBatch or 2 after nextEventsBulk;
     * updateResultForDispatch requeues a failed tail only in state 1.
     */
    public int dispatchState = 0;
    /**
     * Starts at 1500 × 1024 = 1536000 bytes, while onConfig computes its default as 1500 × 1000 =
     * 1500000, so the effective limit changes once config arrives.
     */
    public int maxQueueSizeBytes = 1536000;
    /**
     * 200 × 1024 = 204800 bytes, the same value onConfig produces from its default of 200 KB.
     */
    public int maxStoreActionSizeBytes = 204800;
    /**
     * Filled by report and consumed by attachExtrasTo on the next addEvent, which clears it
     * whatever the outcome.
     */
    public final Map<String, Object> extras = new ConcurrentHashMap<>();
    /**
     * The batch handed out and awaiting its dispatch result; non-empty means a dispatch is
     * pending, see hasPendingDispatch.
     */
    public final List<Event> currentCache;
    /**
     * Limiter for each batch drain; 424288 by default, replaced in onConfig from
     * eventsBatchSizeLimitBytes.
     */
    public ItemCounter batchSizeLimit;
    /**
     * Passed to checkQueueNotExceedMaxSize to bound how much is drained or discarded; onConfig
     * rebuilds it so it follows maxStoreActionSizeBytes.
     */
    public unnamed.ItemCounter queueSizeLimiter = AgentMetadataUtils.createLimiter(maxStoreActionSizeBytes);
    public final ItemCollection eventsQueue;
    public final unnamed.RecordingPolicy networkChecker;
    public final unnamed.DiscardHandler storage;
    public final AppState appState;
    public final Lock queueLock;
    public final TimeUnit lockTimeUnit = TimeUnit.SECONDS;
    /**
     * Lets checkQueueNotExceedMaxSize skip overflow handling on the main thread.
     */
    public unnamed.Clock2.ThreadChecker threadChecker;
    public final unnamed.SessionTracker2 sessionTracker;
    public final unnamed.WorkRequestService uploader;
    public final unnamed.TaskScheduler taskScheduler;
    public final unnamed.LightModeHandler lightModeHandler;
    public unnamed.AppSettingsProvider uploadPolicy;

    public BaseEventQueue(
            AppState appState,
            ItemCollection eventsQueue,
            unnamed.RecordingPolicy networkChecker,
            unnamed.DiscardHandler storage,
            unnamed.WorkRequestService uploader,
            unnamed.TaskScheduler taskScheduler,
            unnamed.AppSettingsProvider uploadPolicy,
            unnamed.SessionTracker2 sessionTracker,
            unnamed.LightModeHandler lightModeHandler) {
        // Supplies a fresh ReentrantLock and ThreadChecker; the other constructor accepts them
        // from the caller.
        this(appState, eventsQueue, networkChecker, storage, new ReentrantLock(), new unnamed.Clock2.ThreadChecker(), uploader, taskScheduler, uploadPolicy, sessionTracker, lightModeHandler);
    }

    public BaseEventQueue(
            AppState appState,
            ItemCollection eventsQueue,
            unnamed.RecordingPolicy networkChecker,
            unnamed.DiscardHandler storage,
            Lock queueLock,
            unnamed.Clock2.ThreadChecker threadChecker,
            unnamed.WorkRequestService uploader,
            unnamed.TaskScheduler taskScheduler,
            unnamed.AppSettingsProvider uploadPolicy,
            unnamed.SessionTracker2 sessionTracker,
            unnamed.LightModeHandler lightModeHandler) {
        this.eventsQueue = eventsQueue;
        this.networkChecker = networkChecker;
        this.storage = storage;
        this.appState = appState;
        this.queueLock = queueLock;
        this.threadChecker = threadChecker;
        this.uploader = uploader;
        this.taskScheduler = taskScheduler;
        this.uploadPolicy = uploadPolicy;
        this.currentCache = new ArrayList<>();
        this.sessionTracker = sessionTracker;
        this.lightModeHandler = lightModeHandler;
        // Same default that onConfig uses when eventsBatchSizeLimitBytes is absent.
        this.batchSizeLimit = AgentMetadataUtils.createLimiter(424288);
    }

    /**
     * Bytes already converted into the queue plus bytes of raw events still held by storage; the
     * thresholds in addEvent and updateResultForDispatch compare against this sum.
     */
    public final int getTotalSize() {
        return eventsQueue.getSizeInBytes() + storage.getEventsSize();
    }

    @Override
    public void report(String name, Object data) {
        // A later report with the same name overwrites the earlier value before it is attached.
        extras.put(name, data);
    }

    @Override
    public void addEvent(final unnamed.UserActionEvent eventObject) {
        // Duration is recorded and references cleared before extras are attached and the event is
        // stored.
        sessionTracker.recordDuration(eventObject.getDurationMs());
        UserActionEvent.clearReferences(eventObject);
        attachExtrasTo(eventObject);

        // add to store action
        storage.addEvent(eventObject);

        // Example with the default 1536000 limit: queue 1000000 bytes plus storage 600000 gives
        // 1600000, so storage is drained into the queue; if the queue is still at or above the
        // limit afterwards, the overflow handling runs.
        if (getTotalSize() > maxQueueSizeBytes) {
            boolean lockAcquired = false;
            try {
                lockAcquired = queueLock.tryLock(5L, lockTimeUnit);
                // On timeout the event stays in storage and no overflow handling happens.
                if (!lockAcquired) {
                    return;
                }

                storage.drainEvents(tempEvents);

                buildAndSubmitEvents(tempEvents);
                tempEvents.clear();
            } catch (InterruptedException e) {
                logger.log('w', "failed acquiring for method addEvent - queue exceed max size, operation skipped");
            } finally {
                if (lockAcquired) {
                    queueLock.unlock();
                }
            }

            // Only the queue's own size is compared here; storage was just drained.
            if (eventsQueue.getSizeInBytes() < maxQueueSizeBytes) {
                logger.log('i', "events queue size is back to %d permitted size after sync operation no need to perform data backup at this point", eventsQueue.size());
                return;
            }

            // Runs after the lock above is released; it takes the lock itself and does nothing on
            // the main thread.
            checkQueueNotExceedMaxSize(queueSizeLimiter);
        }
    }

    /**
     * Converts one raw event into a queue entry; buildAndSubmitEvents catches and logs anything it
     * throws, event by event.
     */
    public abstract Event buildEvent(UserActionEvent crashFormatEvent);

    @Override
    public List<Event> nextEventsBatch() {
        // Set before the lock attempt, so it changes even when this call returns null.
        dispatchState = 1;
        boolean lockAcquired = false;
        try {
            lockAcquired = queueLock.tryLock(5L, lockTimeUnit);
            if (!lockAcquired) {
                return null;
            }

            // Only one batch may be outstanding; the lock is still released by the finally block.
            if (hasPendingDispatch()) {
                throw new IllegalStateException(String.format("Can't provide new events as the following sequence of events is pending dispatch results. sequence: %s", describePendingEvents()));
            }

            // When upload is disallowed nothing is drained, so events stay queued.
            if (!networkChecker.allowsUpload()) {
                logger.log('d', "Uploading data is not allowed at this point, Wifi upload restrictions");
                return null;
            }

            // Pulls raw events from storage into the queue first so the batch can include them.
            persistTempEvents();

            eventsQueue.drainBatch(currentCache, batchSizeLimit);

            // In batch-reporting mode currentCache holds the grouped entries, so the count passed
            // later to updateResultForDispatch refers to those entries.
            if (isBatchReporting()) {
                // replace the pending events with their batched form
                final Collection<Event> encryptedEvents = encryptEvents(currentCache);
                currentCache.clear();
                currentCache.addAll(encryptedEvents);
            }
        } catch (InterruptedException e) {
            logger.log('w', "failed acquiring for method nextEventsBulk, operation skipped");
        } finally {
            if (lockAcquired) {
                queueLock.unlock();
            }
        }

        // Returns the live currentCache list itself; updateResultForDispatch clears it later.
        // After an interrupt this is reached with whatever the list held.
        return currentCache;
    }

    @Override
    public Pair<String, List<Long>> nextEventsBulk() {
        // State 2 means a failed result will not requeue the tail in updateResultForDispatch.
        dispatchState = 2;
        boolean lockAcquired = false;
        try {
            lockAcquired = queueLock.tryLock(5L, lockTimeUnit);
            if (!lockAcquired) {
                return null;
            }

            if (hasPendingDispatch()) {
                throw new IllegalStateException(String.format("Can't provide new events as %s still pending dispatch results", currentCache));
            }

            if (!networkChecker.allowsUpload()) {
                logger.log('d', "Uploading data is not allowed at this point, Wifi upload restrictions");
                return null;
            }

            persistTempEvents();

            eventsQueue.drainBatch(currentCache, batchSizeLimit);

            // The drained events remain in currentCache as pending until updateResultForDispatch
            // is called.
            return buildUploadResult(currentCache);
        } catch (InterruptedException e) {
            logger.log('w', "failed acquiring for method nextEventsBulk, operation skipped");
        } finally {
            if (lockAcquired) {
                queueLock.unlock();
            }
        }

        // Reached only when the lock wait is interrupted.
        return null;
    }

    /**
     * Passes tempEvents to storage.hardReset, converts whatever it then holds into queue entries,
     * and clears the list even if conversion throws.
     */
    public void persistTempEvents() {
        try {
            storage.hardReset(tempEvents);
            buildAndSubmitEvents(tempEvents);
        } finally {
            tempEvents.clear();
        }
    }

    @Override
    public void onApplicationTerminate(UserActionEvent crashFormatEvent) {
        boolean lockAcquired = false;
        try {
            // On timeout nothing is collected and addCrashEvents is not called.
            lockAcquired = queueLock.tryLock(5L, lockTimeUnit);
            if (!lockAcquired) {
                logger.log('d', "Stop onApplicationTerminate for crash event info=%s", crashFormatEvent);
                return;
            }

            persistTempEvents();
            logger.log('d', "On onApplicationTerminate crashEventInfo=%s eventsQueue=%s, currentCache=%s", crashFormatEvent, eventsQueue, currentCache);

            // Captured before drain runs, so it reflects the queue as found on entry.
            boolean notEmptyQueue = !eventsQueue.isEmpty();
            // Drains with batchSizeLimit as the limiter, so the crash payload is bounded like an
            // upload batch.
            List<Event> filteredEvents = eventsQueue.drain(batchSizeLimit);

            // events still waiting for dispatch results are kept as well
            filteredEvents.addAll(currentCache);

            // The subclass receives drained and pending events, the crash event, and whether the
            // queue held anything on entry.
            addCrashEvents(filteredEvents, crashFormatEvent, notEmptyQueue);
        } catch (InterruptedException e) {
            logger.log('w', "failed acquiring for method updateResultForDispatch, operation skipped, currentCache will be cleaned");
        } finally {
            if (lockAcquired) {
                queueLock.unlock();
            }
        }
    }

    public abstract void addCrashEvents(List<Event> filteredEvents, UserActionEvent crashFormatEvent, boolean notEmptyQueue);

    @Override
    public void onConfig(RemoteConfig2 config) {
        // Values are cast without checks; a config value of another type throws ClassCastException
        // out of onConfig.
        diskBackupEnabled = (Boolean) config.get("diskBackup", true);

        // Queue size uses 1000 per KB but store size uses 1024 below: defaults give 1500000 and
        // 204800 bytes.
        maxQueueSizeBytes = 1000 * (int) config.get("maxDataSizeKBInEventsQueue", 1500);
        maxStoreActionSizeBytes = 1024 * (int) config.get("maxStoreActionSizeKB", 200);

        // Key absent gives 424288; key present uses its value, the default argument serving only
        // as get's fallback.
        int configuredUploadBatchSize = config.hasKey("eventsBatchSizeLimitBytes") ? (int) config.get("eventsBatchSizeLimitBytes", 424288) : 424288;
        batchSizeLimit = AgentMetadataUtils.createLimiter(configuredUploadBatchSize);

        queueSizeLimiter = AgentMetadataUtils.createLimiter(maxStoreActionSizeBytes);
    }

    @Override
    public Collection<String> getConfigTypes() {
        return RemoteConfig2.DEFAULT_KEYS;
    }

    /**
     * The returned count is not used by the code in this class.
     */
    public abstract int saveEvents(Collection<Event> events);

    public abstract Collection<Event> encryptEvents(List<Event> eventsToEncrypt);

    @Override
    public void updateResultForDispatch(final boolean success, final int numberOfEventsDispatched, final int latency) {
        boolean lockAcquired = false;
        try {

            lockAcquired = queueLock.tryLock(5L, lockTimeUnit);
            if (!lockAcquired) {
                return;
            }

            // An empty cache means no batch is pending; the finally block still runs, calling
            // clearDispatchState on success.
            if (currentCache.size() == 0) {
                logger.log('w', "updateResultForDispatch for this time isn't expected as currentCache is null");
                return;
            }

            // Captured before the cache changes, for the failure log and the requeue range.
            final int expectedNumberOfEventsDispatched = currentCache.size();

            if (success) {

                sessionTracker.recordDispatchCount(latency);

                // Light mode starts only if no session is active at that moment.
                if (lightModeCheckPending && latency > 0) {
                    lightModeCheckPending = false;
                    if (!sessionTracker.isSessionActive()) {
                        logger.log('d', "switch into light mode");
                        lightModeHandler.start();
                    }
                }

                // load stored events while the queue still has room for them
                if (getTotalSize() < maxQueueSizeBytes - maxStoreActionSizeBytes) {
                    // With the initial values the room check is 1536000 − 204800 = 1331200 bytes,
                    // and with config defaults it is 1500000 − 204800 = 1295200. At most 15 stored
                    // events of the current session are loaded.
                    final Collection<Event> storedEvents = loadEventsFromDatabase(getCurrentSessionId(), 15);
                    if (!CollectionUtils.isEmpty(storedEvents)) {
                        enqueueAll(storedEvents);
                    }
                }
            }

            // Example: 10 cached, 4 dispatched, so subList(4, 10) requeues the last six.
            // numberOfEventsDispatched must lie between 0 and the cached count, or subList throws
            // IndexOutOfBoundsException, which propagates after the finally block.
            if (!success && 1 == dispatchState) {
                logger.log('w', "only %d events out of %d where handled successfully, marking events as failures", numberOfEventsDispatched, expectedNumberOfEventsDispatched);
                if (!eventsQueue.requeue(currentCache.subList(numberOfEventsDispatched, expectedNumberOfEventsDispatched))) {
                    logger.log('w', "Failed setting event as failures");
                }

                // In background with disk backup allowed, a batch-sized drain of the queue is
                // saved, in grouped form when batch reporting is on.
                if (canSaveToDatabase() && AppState.Kind.Background == appState.getKind()) {
                    logger.log('d', "Application is on background, this is a good time to save events to database");
                    List<Event> eventsToSave = eventsQueue.drain(batchSizeLimit);
                    saveEvents(isBatchReporting() ? encryptEvents(eventsToSave) : eventsToSave);
                }
            }
        } catch (InterruptedException e) {
            logger.log('w', "failed acquiring for method updateResultForDispatch, operation skipped, currentCache will be cleaned");
        } finally {
            // Every exit empties currentCache, so no batch stays pending; only a successful result
            // resets dispatch state.
            currentCache.clear();
            if (success) {
                clearDispatchState();
            }
            if (lockAcquired) {
                queueLock.unlock();
            }
        }
    }


    public final boolean hasPendingDispatch() {
        return currentCache.size() > 0;
    }

    @Override
    public boolean flush(String sessionId, FlushCallback callback) {
        try {
            // Null means the lock timed out or collecting the events threw.
            final List<Event> allEvents = getAllEvents(sessionId);

            if (allEvents == null) {
                // the lock could not be acquired or loading the events failed
                if (callback != null) {
                    callback.onFailure(new FlushException("Processing other events.."));
                }
                return false;
            }

            if (allEvents.isEmpty()) {
                if (callback != null) {
                    callback.onSuccess();
                }
                return true;
            }

            logFlushEvents(allEvents);
            // All collected events go out as one work request, using uploadPolicy and the batch
            // limiter.
            final ResultStatus uploadResult = uploader.executeWorkRequest(new ConfigHolder(0, allEvents), this.uploadPolicy, batchSizeLimit);
            if (!uploadResult.isSuccess()) {
                logger.log('e', "Flush event failed, about to resubmit events to queue");
                // On failure the events return to the queue, and overflow handling runs if that
                // pushes the queue past the limit.
                enqueueAll(allEvents);
                if (eventsQueue.getSizeInBytes() > maxQueueSizeBytes) {
                    logger.log('w', "After failed flush events events queue size is %d which is greater then %d. about to handle queue size capacity restrictions", eventsQueue.getSizeInBytes(), maxQueueSizeBytes);
                    checkQueueNotExceedMaxSize(queueSizeLimiter);
                }
            }

            if (uploadResult.isSuccess()) {
                if (callback != null) {
                    callback.onSuccess();
                }
                return true;
            }
            if (callback != null) {
                callback.onFailure(new FlushException(uploadResult.getErrorMessage()));
            }
        } catch (Exception exc) {
            if (callback != null) {
                callback.onFailure(exc);
            }
        }

        return false;
    }

    public abstract String getCurrentSessionId();

    public abstract Collection<Event> loadEventsFromDatabase(String currentSessionId, int max);

    /**
     * Returns offerAll's result; the callers here ignore it.
     */
    public boolean enqueueAll(Iterable<Event> events) {
        return eventsQueue.offerAll(events);
    }

    /**
     * Space-separated descriptions of the pending batch, used in the nextEventsBatch error
     * message.
     */
    public final String describePendingEvents() {
        StringBuilder builder = new StringBuilder();
        for (Event event : currentCache) {
            builder.append(event.describe());
            builder.append(" ");
        }
        return builder.toString();
    }

    public abstract Pair<String, List<Long>> buildUploadResult(List<Event> eventCollection);

    /** Whether handed-out and saved events are first grouped into pre-built batches (encryptEvents). */
    public abstract boolean isBatchReporting();

    /**
     * Called after each successful dispatch result, once currentCache is cleared and while the
     * lock may still be held.
     */
    public abstract void clearDispatchState();

    /**
     * Does not re-check the size itself; callers check first. Main-thread calls and lock timeouts
     * return without shrinking the queue.
     */
    public final void checkQueueNotExceedMaxSize(ItemCounter itemCounter) {
        // if is on UI thread let's postpone it.
        if (threadChecker.isMainThread()) {
            logger.log('w', "Decreasing queue size is delayed as the current operation runs on UI thread");
            return;
        }

        boolean lockAcquired = false;
        try {
            lockAcquired = queueLock.tryLock(5L, lockTimeUnit);
            if (lockAcquired) {
                logger.log('w', "Current event queue size is higher then the max %d size allowed, removing several events", maxQueueSizeBytes);
                // With disk backup allowed, the drained events are saved; otherwise the same
                // amount is discarded from the queue.
                if (canSaveToDatabase()) {
                    List<Event> filteredEvents = eventsQueue.drain(itemCounter);
                    logger.log('d', "Saving %d events to database as an attempt to decrease queue size", filteredEvents.size());
                    saveEvents(isBatchReporting() ? encryptEvents(filteredEvents) : filteredEvents);
                } else {
                    logger.log('w', "Events are not allowed to be stored in db, events will be deleted");
                    eventsQueue.discard(itemCounter);
                }
            }
        } catch (InterruptedException e) {
            logger.log('w', "failed acquiring for method checkQueueNotExceedMaxSize, operation skipped");
        } finally {
            if (lockAcquired) {
                queueLock.unlock();
            }
        }
    }

    /**
     * Extras are applied only when there are 1 to 9 of them; with 10 or more none are attached.
     * The map is always cleared, so each report affects at most the next event.
     */
    public final void attachExtrasTo(UserActionEvent eventObject) {
        try {
            if (extras.isEmpty() || extras.size() >= 10) {
                return;
            }
            eventObject.addExtras(extras);
        } finally {
            extras.clear();
        }
    }

    /**
     * Collects everything for flush: storage's raw events converted, the queue drained by element
     * count, then all stored events of the session. Any exception in these steps, even after the
     * queue was drained, makes this return null.
     */
    public final List<Event> getAllEvents(final String currentSessionId) {
        List<Event> result = new ArrayList<>();
        boolean lockAcquired = false;
        try {
            lockAcquired = queueLock.tryLock(5L, lockTimeUnit);
            if (!lockAcquired) {
                return null;
            }

            storage.drainEvents(tempEvents);

            buildAndSubmitEvents(tempEvents);
            tempEvents.clear();

            List<Event> eventsToSave = eventsQueue.drain(sizeCalculator);
            result.addAll(eventsToSave);

            final Collection<Event> storedEvents = loadEventsFromDatabase(currentSessionId, Integer.MAX_VALUE);
            if (storedEvents != null) {
                result.addAll(storedEvents);
            }
        } catch (Exception e) {
            logger.log('w', "failed acquiring for method getAllEvents - queue exceed max size, operation skipped");
            result = null;
        } finally {
            if (lockAcquired) {
                queueLock.unlock();
            }
        }
        return result;
    }

    /**
     * Each event is built and offered on its own; a throw or a refused offer logs a warning and
     * the loop moves on.
     */
    public final void buildAndSubmitEvents(Collection<UserActionEvent> sourceEvents) {
        for (UserActionEvent evtFormat : sourceEvents) {
            boolean result = false;
            try {
                result = eventsQueue.offer(buildEvent(evtFormat));
            } catch (Exception exc) {
                logger.logException('e', "Exception when build and submitting event from info %s into queue.", exc, evtFormat);
            }
            if (!result) {
                logger.log('w', "Failed inserting event to queue, it might be due to capacity restrictions");
            }
        }
    }

    /**
     * Both the remote config switch and the storage handler must allow saving.
     */
    public final boolean canSaveToDatabase() {
        return diskBackupEnabled && storage.isStorageEnabled();
    }

    /**
     * Debug-only statistics. Example: three AnalyticsEvents with batch counts 0, 5 and 3 give
     * preBatchEvents 1+5+3 = 9, batchedEvents 2, singularEvents 1. Other Event types add only to
     * the size.
     */
    public final void logFlushEvents(List<Event> allEvents) {
        if (logger.isDebugEnabled()) {
            int eventsSize = 0;
            int preBatchEvents = 0;
            int batchedEvents = 0;
            int encryptedEvents = 0;
            for (Event event : allEvents) {
                eventsSize += event.getSize();
                if (event instanceof AnalyticsEvent) {
                    AnalyticsEvent analyticsEvent = (AnalyticsEvent) event;
                    if (analyticsEvent.isEncrypted()) {
                        encryptedEvents++;
                    }
                    int preBatchCount = analyticsEvent.getNumEventsInBatch();
                    if (preBatchCount > 0) {
                        batchedEvents++;
                        preBatchEvents += preBatchCount;
                    } else {
                        preBatchEvents++;
                    }
                }
            }

            // Size uses integer division, so 2500 bytes prints as 2 Kb.
            logger.log('d', "FLUSH_EVENTS " +
                    "events total num: " + allEvents.size() +
                    ", size: " + eventsSize / 1000 + " Kb" +
                    ", preBatchEventsNum: " + preBatchEvents +
                    ", batchedEvents: " + batchedEvents +
                    ", singularEvents: " + (allEvents.size() - batchedEvents) +
                    ", encryptedEvents: " + encryptedEvents);

        }
    }
}
