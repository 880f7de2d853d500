/*
 * Runs one TaskExecutor continuation over a finished task and completes the owner's result task
 * with what it returns.
 */
package unnamed;

import com.google.android.gms.tasks.Task;

/**
 * Applies a TaskExecutor's continuation to the completed task and completes its result task with the outcome.
 */
public final class TaskRunnable implements Runnable {
    public final TaskExecutor owner;
    public final Task task;

    public TaskRunnable(TaskExecutor owner, Task task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public void run() {
        Object result;
        try {
            result = owner.continuation.then(task);
        } catch (Exception e) {
            owner.resultTask.setException(e);
            return;
        }
        owner.resultTask.setResult(result);
    }
}
