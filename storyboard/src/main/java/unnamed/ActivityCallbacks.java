/*
 * Turns activity lifecycle events into ActivityContext state. Creating an activity marks the app
 * as loading, and resuming one clears loading and then calls enterForeground, which notifies
 * callbacks only when the app was marked as in the background. All other lifecycle events are
 * ignored, and the instance must be registered with the Application to hear anything.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Keeps ActivityContext up to date from the application's activities: an activity is loading from
 * its creation until it is resumed, and a resumed activity brings the app to the foreground.
 */
public class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {
    public final ActivityContext activityContext;

    public ActivityCallbacks(ActivityContext activityContext) {
        this.activityContext = activityContext;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activityContext.setLoading(true);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Any resumed activity clears the single loading flag, even if another activity created
        // later is still starting.
        activityContext.setLoading(false);
        activityContext.enterForeground();
    }

    @Override
    public void onActivityStarted(Activity activity) {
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
