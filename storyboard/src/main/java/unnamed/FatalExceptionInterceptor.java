/*
 * Wraps a ResultCallback so that a result whose isFatalException field is Boolean TRUE first makes
 * the scheduler post Event, Activity and Popup tasks, with crashGuard entered, before the original
 * callback receives it. Other results go straight to the callback.
 */
package unnamed;

import unnamed.EventRouter.ResultCallback;
import unnamed.TaskScheduler.TaskType;

public class FatalExceptionInterceptor {
    public final Clock2 crashGuard;
    public final TaskScheduler scheduler;

    public FatalExceptionInterceptor(Clock2 crashGuard, TaskScheduler scheduler) {
        this.crashGuard = crashGuard;
        this.scheduler = scheduler;
    }

    public ResultCallback wrapInterceptor(final ResultCallback callback) {
        return
                result -> {
                    boolean isFatal = Boolean.TRUE.equals(result.getField("isFatalException"));
                    if (isFatal) {
                        try {
                            crashGuard.enter();
                            scheduler.postEvents(1L, TaskType.Event, TaskType.Activity, TaskType.Popup);
                        } finally {
                            // Runs even if postEvents throws, so enter and exit stay paired.
                            crashGuard.exit();
                        }
                    }
                    callback.onResult(result);
                };
    }
}
