/*
 * Forwards an activity-creation event to the analytics service of the source callback's lifecycle
 * when run, passing the wrapped activity, a filtered bundle and this task's callbackId. From the
 * extras, only the screen-service entry is copied over, and only if that entry is itself a Bundle.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.dynamic.ObjectWrapper;

public final class ActivityCreatedTask extends ActivityLifecycle.LifecycleTask {
    public final Bundle extras;
    public final Activity activity;
    public final ActivityLifecycle.ActivityCallback source;

    public ActivityCreatedTask(ActivityLifecycle.ActivityCallback source, Bundle extras, Activity activity) {
        // LifecycleTask is an inner class, so this qualified super call makes the source's
        // lifecycle its enclosing instance.
        source.lifecycle.super();
        this.extras = extras;
        this.activity = activity;
        this.source = source;
    }

    @Override
    public final void run() {
        Bundle screenBundle;
        // Null extras give a null bundle, while non-null extras with no Bundle under the key give
        // an empty one.
        if (extras != null) {
            screenBundle = new Bundle();
            if (extras.containsKey("com.google.app_measurement.screen_service")) {
                Object value = extras.get("com.google.app_measurement.screen_service");
                if (value instanceof Bundle) {
                    screenBundle.putBundle("com.google.app_measurement.screen_service", (Bundle) value);
                }
            }
        } else {
            screenBundle = null;
        }

        // checkNotNull throws here if the lifecycle has no service.
        AnalyticsService service = Preconditions.checkNotNull(ActivityLifecycle.getService(source.lifecycle));
        service.onActivityCreated(ObjectWrapper.wrap(activity), screenBundle, this.callbackId);
    }
}
