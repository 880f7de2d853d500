/*
 * Base DataSource that holds one value, one failure cause, a progress figure and extras, all
 * guarded by the object's lock, and moves once from IN_PROGRESS to SUCCESS or FAILURE. Producers
 * call setResult, setException and setProgress. Each one changes state inside a synchronized
 * Internal method and then, if the change was accepted, notifies subscribers outside the lock,
 * each on its own executor. subscribe registers a subscriber only while in progress, and notifies
 * it at once when a value or final state already exists. close hands the held value to
 * releaseValue, signals cancellation if still in progress, and drops every subscriber.
 */
package unnamed;

import android.util.Pair;

import com.facebook.common.internal.Preconditions;
import com.facebook.datasource.DataSource;
import com.facebook.datasource.DataSubscriber;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public abstract class ListenableResult implements DataSource {

    /**
     * Latest value. A non-final setResult can fill this while status is still IN_PROGRESS, so
     * hasResult can be true before isFinished is.
     */
    public Object value = null;
    public Throwable exception = null;
    public float progress = 0f;
    /**
     * Once true it stays true: every setter refuses changes, and subscribe refuses new
     * subscribers.
     */
    public boolean closed = false;
    /**
     * Leaves IN_PROGRESS at most once, because the set Internal methods reject any change once
     * status is SUCCESS or FAILURE.
     */
    public ResultState status = ResultState.IN_PROGRESS;
    public Map extras;

    // Receives a value this result no longer holds; subclasses may free it.
    public void releaseValue(Object o) {
    }

    /**
     * Holds Pair(DataSubscriber, Executor) entries. Notification iterates this queue without the
     * lock, which the concurrent queue allows. Entries are removed only by close.
     */
    public final ConcurrentLinkedQueue listeners = new ConcurrentLinkedQueue<>();

    @Override
    public synchronized boolean isFinished() {
        return status != ResultState.IN_PROGRESS;
    }

    @Override
    public synchronized Object getResult() {
        return value;
    }

    @Override
    public boolean hasMultipleResults() {
        // Always false: a subclass that delivers several results says so.
        return false;
    }

    @Override
    public synchronized boolean hasResult() {
        return value != null;
    }

    /**
     * Returns false on a second call. The held value is detached under the lock but released
     * outside it, so releaseValue runs without holding this object's monitor.
     */
    @Override
    public boolean close() {
        Object releasable = null;
        synchronized (this) {
            if (closed) {
                return false;
            }
            closed = true;
            if (value != null) {
                releasable = value;
                value = null;
            }
        }
        if (releasable != null) {
            releaseValue(releasable);
        }
        // close never changes status. A result that is still IN_PROGRESS therefore counts as
        // closed-and-in-progress, and subscribers receive onCancellation. A finished result
        // notifies no one here.
        if (!isFinished()) {
            notifyAllListeners();
        }
        synchronized (this) {
            listeners.clear();
        }
        return true;
    }

    @Override
    public synchronized Throwable getFailureCause() {
        return exception;
    }

    @Override
    public synchronized float getProgress() {
        return progress;
    }

    @Override
    public Map getExtras() {
        return extras;
    }

    public synchronized boolean hasFailed() {
        return status == ResultState.FAILURE;
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    /**
     * A subscriber is stored only while in progress, so after success or failure it gets a single
     * callback and is not kept. Calls after close return silently.
     */
    @Override
    public void subscribe(final DataSubscriber listener, final Executor executor) {
        Preconditions.checkNotNull(listener);
        Preconditions.checkNotNull(executor);
        boolean doNotify = false;
        synchronized (this) {
            if (closed) {
                // don't add any listeners after we have been closed
                return;
            }
            if (status == ResultState.IN_PROGRESS) {
                listeners.add(Pair.create(listener, executor));
            }
            // Because the closed case already returned above, this fires when a value or a final
            // state exists. A subscriber that joins mid-progress with a value already set is both
            // stored and notified now.
            doNotify = hasResult() || isFinished() || isClosedAndInProgress();
        }
        if (doNotify) {
            notifyListener(listener, executor, hasFailed(), isClosedAndInProgress());
        }
    }

    public static ResultCallback defaultListener() {
        return null;
    }

    /**
     * Failure takes precedence over cancellation, and onNewResult is the fallback. The callback
     * always runs through the given executor, never on the caller's thread directly.
     */
    public void notifyListener(final DataSubscriber listener, Executor executor, final boolean failed, final boolean cancelled) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (failed) {
                    listener.onFailure(ListenableResult.this);
                } else if (cancelled) {
                    listener.onCancellation(ListenableResult.this);
                } else {
                    listener.onNewResult(ListenableResult.this);
                }
            }
        };
        defaultListener();
        executor.execute(runnable);
    }

    public final synchronized boolean isClosedAndInProgress() {
        return isClosed() && !isFinished();
    }

    /**
     * Reads both flags once, so every subscriber gets the same kind of callback even if state
     * changes during the loop. Subscribers stay registered after notification.
     */
    public final void notifyAllListeners() {
        boolean failed = hasFailed();
        boolean cancelled = isClosedAndInProgress();
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            Pair pair = (Pair) it.next();
            notifyListener((DataSubscriber) pair.first, (Executor) pair.second, failed, cancelled);
        }
    }

    /**
     * Progress updates call onProgressUpdate on every stored listener and leave them registered.
     */
    public void notifyProgressListeners() {
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            final Pair pair = (Pair) it.next();
            ((Executor) pair.second).execute(new Runnable() {
                @Override
                public void run() {
                    ((DataSubscriber) pair.first).onProgressUpdate(ListenableResult.this);
                }
            });
        }
    }

    public void setExtras(Map extras) {
        this.extras = extras;
    }

    public boolean setException(Throwable exception) {
        return setExceptionWithExtras(exception, null);
    }

    public boolean setExceptionWithExtras(Throwable exception, Map extras) {
        boolean success = setExceptionInternal(exception, extras);
        if (success) {
            notifyAllListeners();
        }
        return success;
    }

    /**
     * Only the first terminal transition wins. For example, after a setResult with finalResult
     * true, this returns false and the stored exception and extras stay as they were.
     */
    public final synchronized boolean setExceptionInternal(Throwable exception, Map extras) {
        if (closed || status != ResultState.IN_PROGRESS) {
            return false;
        }
        status = ResultState.FAILURE;
        this.exception = exception;
        this.extras = extras;
        return true;
    }


    public boolean setProgress(float progress) {
        boolean success = setProgressInternal(progress);
        if (success) {
            notifyProgressListeners();
        }
        return success;
    }

    /**
     * Progress only moves forward. From 0.5, a call with 0.3 returns false, while 0.5 or 0.7 is
     * accepted and notifies subscribers.
     */
    public final synchronized boolean setProgressInternal(float position) {
        if (closed || status != ResultState.IN_PROGRESS) {
            return false;
        }
        if (position < progress) {
            return false;
        }
        progress = position;
        return true;
    }

    public boolean setResult(Object obj, boolean finalResult, Map extras) {
        setExtras(extras);
        boolean success = setResultInternal(obj, finalResult);
        if (success) {
            notifyAllListeners();
        }
        return success;
    }

    /**
     * The return statements inside the try still run the finally block, so a refused newValue, or
     * a replaced old value, is always handed to releaseValue after the lock is let go.
     */
    public final boolean setResultInternal(Object newValue, boolean completed) {
        Object toRelease = null;
        try {
            synchronized (this) {
                //should not accept another value when it's already closed; the offered value is released instead
                if (closed || status != ResultState.IN_PROGRESS) {
                    toRelease = newValue;
                    return false;
                }
                // Completing also forces progress to 1.0. A non-final call leaves status
                // IN_PROGRESS, so later values may still replace this one.
                if (completed) {
                    status = ResultState.SUCCESS;
                    progress = 1.0f;
                }
                // Setting the same object again releases nothing. For example, setting A and then
                // B releases A, while setting B a second time keeps B and releases nothing.
                if (value != newValue) {
                    //if the new value is different from the old one, we release the old one
                    toRelease = value;
                    value = newValue;
                }
                return true;
            }
        } finally {
            if (toRelease != null) {
                releaseValue(toRelease);
            }
        }
    }

    public enum ResultState {
        IN_PROGRESS,
        SUCCESS,
        FAILURE,
    }

    public interface ResultCallback {
    }
}
