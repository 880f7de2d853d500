/*
 * Runs the event uploads in two modes that share the FlushEvents task type. onConfig schedules a
 * repeating dispatch with no follow-up, while runWhenQueueDepleted cancels it and chains one-shot
 * drain steps, each sending one batch and scheduling the next from that batch's result. dispatch
 * is the one place that takes a batch from queue, sends it through uploader and reports the
 * outcome back with updateResultForDispatch. running is written under the synchronized onConfig
 * and cancel, and it keeps a second configuration from scheduling twice.
 */
package unnamed;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

/**
 * Uploads the session's events: once a configuration is applied, every interval (after a first
 * delay) the event queue's next batch goes to the upload service, and the result (success, events
 * done, latency) goes back to the queue. On stop, batches follow each other until the queue is
 * empty or an upload fails, then the given work runs.
 */
public class FlushScheduler implements ActivityLifecycleListener {
    public static final Logger LOG = LoggerFactory.getLogger(FlushScheduler.class);
    /** How long a drain waits for a pending upload before it looks again, in ms. */
    public static final long DRAIN_RETRY_MS = 200L;

    public final TaskScheduler scheduler;
    public final EventQueue queue;
    public final AgentMetadataHolder uploader;
    public final ConfigFetcher configFetcher;
    public final ConfigSource captureSettings;
    public final long firstDelay;
    public final long interval;
    /**
     * Set only after scheduleRepeating succeeds, so a scheduling failure lets the next
     * configuration try again.
     */
    public volatile boolean running;

    public FlushScheduler(TaskScheduler scheduler, EventQueue queue, AgentMetadataHolder uploader, ConfigFetcher configFetcher,
                          ConfigSource captureSettings, long firstDelay, long interval) {
        this.scheduler = scheduler;
        this.queue = queue;
        this.uploader = uploader;
        this.configFetcher = configFetcher;
        this.captureSettings = captureSettings;
        this.firstDelay = firstDelay;
        this.interval = interval;
    }

    /** A configuration was applied: the periodic upload starts, once. */
    @Override
    public synchronized void onConfig(RemoteConfig2 config) {
        if (running) {
            return;
        }
        try {
            scheduler.scheduleRepeating(() -> dispatch(null), TaskScheduler.TaskType.FlushEvents, firstDelay, interval);
            running = true;
        } catch (SchedulerException e) {
            LOG.logException('e', "Could not schedule the event uploads", e);
        }
    }

    /**
     * Sends the next batch unless an upload is pending; false when there was nothing to send (or
     * the queue gave nothing now). then hears, after the batch's result, whether it was sent.
     */
    public final boolean dispatch(Consumer<Boolean> then) {
        // When the uploader is unbound or has a pending callback of kind 0 or 5, nothing is taken
        // from the queue and true is returned, so callers read it as busy rather than empty; then
        // is not called in this case.
        if (!uploader.isBound() || uploader.hasPendingCallback(0) || uploader.hasPendingCallback(5)) {
            return true;
        }
        List<Event> batch = queue.nextEventsBatch();
        if (batch == null || batch.isEmpty()) {
            return false;
        }
        uploader.sendEvents(batch, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                ResultReader reader = (ResultReader) result;
                // The server's flag decides sent, so a delivered request answered with false ends
                // a drain just like a failed call.
                boolean sent = reader.getBoolean("result");
                queue.updateResultForDispatch(sent, reader.getInt("completedEvents"), reader.getInt("duration"));
                if (then != null) {
                    then.accept(sent);
                }
            }

            @Override
            public void onFailure(Object error) {
                LOG.log('w', "Event upload failed: %s", error);
                queue.updateResultForDispatch(false, 0, 0);
                if (then != null) {
                    then.accept(false);
                }
            }
        });
        return true;
    }

    /**
     * Stops the periodic upload, uploads batch after batch until none is left or one fails (a
     * failed batch stays queued), then runs work.
     */
    public void runWhenQueueDepleted(Runnable work) {
        // Cancelling first keeps the repeating task from sending batches in between the drain's
        // own.
        cancel();
        drain(work);
    }

    /**
     * Each step is scheduled at once on the FlushEvents type. Example with two queued batches:
     * batch 1 is sent and its callback, seeing true, calls drain again; batch 2 goes the same way;
     * the third step gets an empty batch, dispatch returns false and work runs.
     */
    public final void drain(Runnable work) {
        try {
            scheduler.scheduleOnce(() -> {
                if (uploader.isBound() && (uploader.hasPendingCallback(0) || uploader.hasPendingCallback(5))) {
                    retry(work);
                } else if (!uploader.isBound() || !dispatch(sent -> {
                    if (sent) {
                        drain(work);
                    } else {
                        work.run();
                    }
                })) {
                    work.run();
                }
            }, TaskScheduler.TaskType.FlushEvents, true, 0L);
        } catch (SchedulerException e) {
            LOG.logException('w', "Could not drain the event queue", e);
            // A scheduling failure still runs work, so the caller's follow-up is not lost.
            work.run();
        }
    }

    public final void retry(Runnable work) {
        try {
            scheduler.scheduleOnce(() -> drain(work), TaskScheduler.TaskType.FlushEvents, true, DRAIN_RETRY_MS);
        } catch (SchedulerException e) {
            work.run();
        }
    }

    /** The periodic upload stops; the next applied configuration (or restarted session) starts it again. */
    public synchronized void cancel() {
        scheduler.cancelTask(TaskScheduler.TaskType.FlushEvents);
        running = false;
    }

    @Override
    public Collection getConfigTypes() {
        return RemoteConfig2.DEFAULT_KEYS;
    }
}
