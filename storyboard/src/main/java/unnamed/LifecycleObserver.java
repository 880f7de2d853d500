/*
 * Counts started activities under the object's lock. Only the 0→1 and 1→0 steps reach the
 * scheduler, as onForeground and onBackground, and only when the scheduler also implements
 * ActivityEventCallback. The callbacks are made outside the lock.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Follows the app's activities: when the last started one stops the app is in the background,
 * and the scheduler is told (so it drops screen work); the first start brings it back.
 */
public class LifecycleObserver implements Application.ActivityLifecycleCallbacks {
    public final TaskScheduler scheduler;
    public final Application application;
    /**
     * Guarded by this and read through isInForeground; the stop check keeps it from going below
     * zero.
     */
    public int startedActivities;

    public LifecycleObserver(TaskScheduler scheduler, Application application) {
        this.scheduler = scheduler;
        this.application = application;
    }

    public synchronized boolean isInForeground() {
        return startedActivities > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        synchronized (this) {
            // Post-increment tests the old value, so only a start from 0 goes on to onForeground;
            // a second activity starting while one runs is only counted.
            if (startedActivities++ > 0) {
                return;
            }
        }
        // Reached after the synchronized block, so the callback runs without holding this
        // observer's lock.
        if (scheduler instanceof ActivityEventCallback) {
            ((ActivityEventCallback) scheduler).onForeground();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        synchronized (this) {
            // A stop at 0 is ignored so the count never goes negative; 2→1 returns here, and 1→0
            // falls through to onBackground.
            if (startedActivities == 0 || --startedActivities > 0) {
                return;
            }
        }
        if (scheduler instanceof ActivityEventCallback) {
            ((ActivityEventCallback) scheduler).onBackground();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
