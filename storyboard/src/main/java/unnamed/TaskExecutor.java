package unnamed;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

/**
 * Hands a completed task to a {@link TaskRunnable} on the given executor.
 */
public final class TaskExecutor implements aq1 {
    public final Executor executor;
    public final Continuation listener;
    public final nr1 callback;

    public TaskExecutor(Executor executor, Continuation listener, nr1 callback) {
        this.executor = executor;
        this.listener = listener;
        this.callback = callback;
    }

    /**
     * The task is handed off to the executor, so this method returns without waiting and the
     * callback runs on the executor's thread.
     */
    @Override
    public final void b(Task task) {
        executor.execute(new TaskRunnable(this, task));
    }
}
