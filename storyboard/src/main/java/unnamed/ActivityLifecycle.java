/*
 * Wraps the analytics service so that lifecycle work reaches it through the executor rather than
 * on the calling thread: setSessionTimeoutDuration and the registered ActivityCallback each wrap
 * their call in a task and hand it to the executor. LifecycleTask is an inner class, so each task
 * holds this object, and through it the service, and records the time it was made.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.concurrent.Executor;

/**
 * Hands calls to the analytics service as tasks that run on the executor, in the order they were made.
 */
public class ActivityLifecycle {
    public final AnalyticsService service;
    public final Executor executor;

    public ActivityLifecycle(AnalyticsService service, Executor executor) {
        this.service = service;
        this.executor = executor;
    }

    public static AnalyticsService getService(ActivityLifecycle lifecycle) {
        return lifecycle.service;
    }

    /** Sets the service's session timeout. */
    public void setSessionTimeoutDuration(long durationMs) {
        executor.execute(new SessionTimeoutTask(this, durationMs));
    }

    /**
     * One call to the service; callbackId is the time (elapsedRealtime) the call was made, which the service
     * receives with it.
     */
    public abstract class LifecycleTask implements Runnable {
        public final long callbackId;

        public LifecycleTask() {
            // The time is taken when the task is built on the caller's thread, not when it runs,
            // so a queued task keeps the moment of the call.
            this.callbackId = SystemClock.elapsedRealtime();
        }

        @Override
        public abstract void run();
    }

    /**
     * Activity callbacks that report each created activity to the service; register it with the Application.
     */
    public static class ActivityCallback implements Application.ActivityLifecycleCallbacks {
        public final ActivityLifecycle lifecycle;

        public ActivityCallback(ActivityLifecycle lifecycle) {
            this.lifecycle = lifecycle;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Only creation is forwarded; the saved state goes along with the activity, and
            // Android passes null for it on a fresh start.
            lifecycle.executor.execute(new ActivityCreatedTask(this, savedInstanceState, activity));
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
