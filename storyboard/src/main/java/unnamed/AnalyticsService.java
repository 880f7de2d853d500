/*
 * Declares the two reports the lifecycle tasks send to the analytics service: a session timeout
 * length, and each activity creation with its saved state and time.
 */
package unnamed;

import android.os.Bundle;

import com.google.android.gms.dynamic.IObjectWrapper;

/**
 * The analytics service that ActivityLifecycle's tasks report to; Play services hands it in.
 */
public interface AnalyticsService {
    void setSessionTimeoutDuration(long durationMs);

    /** Told that the wrapped activity was created, with its saved screen state and the time the report was made. */
    void onActivityCreated(IObjectWrapper activity, Bundle savedState, long timestamp);
}
