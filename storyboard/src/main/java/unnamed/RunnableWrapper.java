/*
 * Process.setThreadPriority with no thread id changes the calling thread, so on a pooled thread
 * the priority stays after the task ends.
 */
package unnamed;

import android.os.Process;

/**
 * Runs a task at a thread priority: the thread that runs it is set to the priority first.
 */
public final class RunnableWrapper implements Runnable {
    public final Runnable runnable;
    public final int priority;

    public RunnableWrapper(Runnable runnable, int priority) {
        this.runnable = runnable;
        this.priority = priority;
    }

    @Override
    public void run() {
        Process.setThreadPriority(priority);
        runnable.run();
    }
}
