/*
 * Lets background code run a task on the main looper and block until the task signals completion
 * or a timeout passes. A counter raised by enter and lowered by exit switches to running the task
 * inline on the caller, as does already being on the main thread, which keeps the caller from
 * waiting on a thread that cannot run the task. enter and exit must be paired, since one counter
 * is shared by every caller.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs tasks on the UI thread and waits for them to complete (service 9).
 */
public class Clock2 {
    public static final Logger LOG = LoggerFactory.getLogger(Clock2.class);

    public final ThreadChecker threadChecker = new ThreadChecker();
    /** Above zero while a caller must not wait for the UI thread (a crash is being handled). */
    public final AtomicInteger guardDepth = new AtomicInteger();

    /** Starts a section in which tasks run on the calling thread. */
    public void enter() {
        guardDepth.incrementAndGet();
    }

    public void exit() {
        guardDepth.decrementAndGet();
    }

    /**
     * Runs the task on the UI thread and waits until it calls complete(), at most timeoutMillis;
     * then the task's onTimeout runs. On the UI thread itself, or inside enter()/exit(), the task
     * runs at once and nothing waits. Throws UiThreadException when the wait is interrupted.
     */
    public void runAndWait(Task task, long timeoutMillis) {
        // A fresh one-shot latch per call; completion counts it down, so a complete() arriving
        // after the timeout, or a second complete(), has no effect.
        CountDownLatch done = new CountDownLatch(1);
        Task.Completion completion = done::countDown;
        // In the inline case the completion is never awaited, so an asynchronous task returns
        // before it finishes and onTimeout is never called.
        if (threadChecker.isMainThread() || guardDepth.get() > 0) {
            task.run(completion);
            return;
        }
        // post returns false when the main looper is quitting, which is turned into an unchecked
        // exception instead of a silent wait.
        if (!new Handler(Looper.getMainLooper()).post(() -> task.run(completion))) {
            throw new UiThreadException("The UI thread does not take tasks");
        }
        try {
            if (!done.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
                LOG.log('w', "Task %s timed out after %d ms", task, timeoutMillis);
                // onTimeout runs on the waiting thread, while the task itself may still be
                // running, or complete later, on the main thread.
                task.onTimeout();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before throwing the unchecked exception, so callers up
            // the stack can still see the interruption.
            Thread.currentThread().interrupt();
            throw new UiThreadException("Interrupted while waiting for the UI thread");
        }
    }

    /** Work for the UI thread; it calls complete() when done, possibly later from a callback. */
    public interface Task {
        void onTimeout();

        void run(Completion completion);

        interface Completion {
            void complete();
        }
    }

    /** Tells whether the caller runs on the UI thread. */
    public static class ThreadChecker {
        public boolean isMainThread() {
            // Compares looper identity; a thread without a looper gets null and so counts as not
            // the main thread.
            return Looper.myLooper() == Looper.getMainLooper();
        }
    }
}
