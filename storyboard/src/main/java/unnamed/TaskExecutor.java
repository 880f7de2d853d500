package unnamed;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

/**
 * Hands a completed task to a {@link TaskRunnable} on the given executor.
 */
public final class TaskExecutor implements TaskCompletionListener {
    public final Executor executor;
    public final Continuation continuation;
    public final CompletableTask resultTask;

    public TaskExecutor(Executor executor, Continuation continuation, CompletableTask resultTask) {
        this.executor = executor;
        this.continuation = continuation;
        this.resultTask = resultTask;
    }

    /**
     * The task is handed off to the executor, so this method returns without waiting and the
     * continuation runs on the executor's thread.
     */
    @Override
    public final void onComplete(Task task) {
        executor.execute(new TaskRunnable(this, task));
    }
}
