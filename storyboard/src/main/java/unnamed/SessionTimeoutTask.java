/*
 * Carries a session timeout duration as a lifecycle task that, when run, passes it to the owning
 * lifecycle's analytics service.
 */
package unnamed;

import com.google.android.gms.common.internal.Preconditions;

public final class SessionTimeoutTask extends ActivityLifecycle.LifecycleTask {
    public final long timeoutDuration;
    public final ActivityLifecycle owner;

    public SessionTimeoutTask(ActivityLifecycle owner, long timeoutDuration) {
        // Binds the inner superclass to owner, the same lifecycle that run later reads the service
        // from.
        owner.super();
        this.timeoutDuration = timeoutDuration;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Throws if the lifecycle has no service. The duration is forwarded unchanged.
        AnalyticsService service = Preconditions.checkNotNull(ActivityLifecycle.getService(owner));
        service.setSessionTimeoutDuration(timeoutDuration);
    }
}
