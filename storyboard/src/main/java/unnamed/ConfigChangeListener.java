/*
 * Four lifecycle hooks, each given the object that dispatched the event, the activity and its name
 * as a string, leaving each stage's handling to implementations.
 */
package unnamed;

import android.app.Activity;

/**
 * Hears the activities' lifecycle as the agent's dispatcher hands it on: the source, the activity
 * and its name.
 */
public interface ConfigChangeListener {
    void onActivityCreated(Object source, Activity activity, String activityName);

    void onActivityLoaded(Object source, Activity activity, String activityName);

    void onActivityPaused(Object source, Activity activity, String activityName);

    void onActivityStopped(Object source, Activity activity, String activityName);
}
