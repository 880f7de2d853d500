/*
 * A Play services task completed by hand: the first of setResult or setException wins and later
 * calls are ignored. Success listeners added before completion are queued under the lock and, on
 * success, run once outside the lock, each posting onSuccess to its own executor; a failure
 * discards them. A listener added after success is dispatched at once.
 */
package unnamed;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * A task completed from outside with a result or an exception; the first completion counts. Success listeners run
 * on their executors once it succeeds.
 */
public final class CompletableTask extends Task {
    private final Object lock = new Object();
    private final List<Runnable> successListeners = new ArrayList<>();
    private boolean complete;
    private Object result;
    private Exception exception;

    public void setResult(Object value) {
        List<Runnable> listeners;
        synchronized (lock) {
            if (complete) {
                return;
            }
            complete = true;
            result = value;
            // The queue is copied and cleared inside the lock and run outside it, so no executor
            // call happens while the lock is held and no listener is dispatched twice.
            listeners = new ArrayList<>(successListeners);
            successListeners.clear();
        }
        for (Runnable listener : listeners) {
            listener.run();
        }
    }

    public void setException(Exception error) {
        synchronized (lock) {
            if (complete) {
                return;
            }
            complete = true;
            exception = error;
            // Queued success listeners are dropped, so none of them ever runs for a failed task.
            successListeners.clear();
        }
    }

    @Override
    public Task addOnSuccessListener(Executor executor, OnSuccessListener listener) {
        // The listener reads result when its executor runs it, which is only after completion has
        // stored the value.
        Runnable call = () -> executor.execute(() -> listener.onSuccess(result));
        synchronized (lock) {
            if (!complete) {
                successListeners.add(call);
                return this;
            }
        }
        if (exception == null) {
            call.run();
        }
        return this;
    }
}
