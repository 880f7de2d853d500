/*
 * Decides whether pipeline work runs and then runs it on the UI thread. execute drops the task
 * while monitoring is off or the activity context is not recording; otherwise it hands the task to
 * the clock's runAndWait with a one-second limit. onConfig keeps the monitoring flag current from
 * the remote configuration. A failure in the task, or in reaching the UI thread, goes to the crash
 * reporter instead of the caller.
 */
package unnamed;

/**
 * Runs the event pipeline's work on the UI thread (waiting at most a second for it) while the app
 * lets the agent record and the configuration monitors the session; what the work throws is
 * reported as a caught exception of the session.
 */
public class EventPipeline implements EventProcessorApi, ActivityLifecycleListener {
    public static final long TIMEOUT_MS = 1000L;

    public final EventRouter store;
    public final Clock2 clock;
    public final CrashReporter crashReporter;
    public final ActivityContext activityContext;
    /**
     * Volatile because onConfig writes it and execute may read it on another thread; it is true
     * until a configuration says otherwise.
     */
    public volatile boolean monitored = true;

    public EventPipeline(EventRouter store, Clock2 clock, CrashReporter crashReporter, ActivityContext activityContext) {
        this.store = store;
        this.clock = clock;
        this.crashReporter = crashReporter;
        this.activityContext = activityContext;
    }

    @Override
    public void execute(Runnable task) {
        if (!monitored || !activityContext.isRecording()) {
            return;
        }
        try {
            clock.runAndWait(new Clock2.Task() {
                @Override
                public void onTimeout() {
                }

                @Override
                public void run(Completion completion) {
                    try {
                        task.run();
                    } catch (RuntimeException e) {
                        crashReporter.report(e);
                    } finally {
                        // This is in finally so the waiting caller is released even when the task
                        // throws.
                        completion.complete();
                    }
                }
            }, TIMEOUT_MS);
        } catch (UiThreadException e) {
            crashReporter.report(e);
        }
    }

    @Override
    public void onConfig(RemoteConfig2 config) {
        monitored = (Boolean) config.get("monitorSession", Boolean.TRUE);
    }

    @Override
    public java.util.Collection getConfigTypes() {
        return RemoteConfig2.DEFAULT_KEYS;
    }
}
