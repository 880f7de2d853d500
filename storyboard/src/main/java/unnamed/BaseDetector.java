/*
 * Keeps a sliding window of pointer samples that concrete detectors fill and test. isTriggered
 * drops samples more than windowMs older than the newest one. It then needs at least minCount
 * samples left and the subclass's isMatch to agree. A hit records whether it starts a new sequence
 * and how many samples it covers; a miss clears inSequence. Samples hold their view weakly, so a
 * removed view can be collected while its sample is still queued.
 */
package unnamed;

import android.graphics.Rect;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Deque;

/**
 * A detector over a queue of samples: it triggers when at least minCount samples lie within
 * windowMs of the newest and {@link #isMatch} accepts them. Successive triggers form one sequence
 * (the first starts it, each counts the samples) until a check fails.
 */
public abstract class BaseDetector implements StruggleDetectors.Detector {

    /** One event as the detectors see it: its target view, that view's screen bounds, its time. */
    public static class PointerSample {
        public final WeakReference<View> view;
        public final Rect bounds;
        public final long time;
        public final GestureType gesture;

        /**
         * Bounds are captured here, so later layout changes do not move a stored sample. A null
         * target gets an empty Rect, and a negative event time falls back to the current clock.
         */
        public PointerSample(UserActionEvent event) {
            View target = event.getTargetView();
            view = new WeakReference<>(target);
            bounds = target == null ? new Rect() : ViewUtils.getBounds(target);
            time = event.getTime() >= 0 ? event.getTime() : System.currentTimeMillis();
            gesture = event.getActionTypeValue();
        }

        /** A copy, which the caller may change. */
        public Rect getBounds() {
            return new Rect(bounds);
        }

        public View getView() {
            return view.get();
        }

        @Override
        public String toString() {
            return gesture + "@" + time + bounds;
        }
    }

    public final Deque<PointerSample> pointerQueue;
    public final long windowMs;
    public final int minCount;
    public boolean inSequence;
    public boolean sequenceStarted;
    public int sequenceCounter;

    public BaseDetector(Deque<PointerSample> pointerQueue, long windowMs, int minCount) {
        this.pointerQueue = pointerQueue;
        this.windowMs = windowMs;
        this.minCount = minCount;
    }

    /** Whether the samples in the window are one struggle (same place, same kind ...). */
    public abstract boolean isMatch();

    public Deque<PointerSample> getPointerQueue() {
        return pointerQueue;
    }

    /** Drops the samples older than the window, then checks count and match. */
    @Override
    public boolean isTriggered(UserActionEvent event) {
        if (pointerQueue.isEmpty()) {
            return false;
        }
        long newest = pointerQueue.getLast().time;
        // Example: with windowMs 1000 and times 100, 900 and 1500, the sample at 100 is dropped
        // (1500-100 > 1000) and the one at 900 stays (600). The loop always stops at the newest
        // sample, whose own gap is 0.
        while (newest - pointerQueue.getFirst().time > windowMs) {
            pointerQueue.removeFirst();
        }
        if (pointerQueue.size() >= minCount && isMatch()) {
            // True only for the first trigger after a miss; later triggers in the same run set it
            // false.
            sequenceStarted = !inSequence;
            inSequence = true;
            sequenceCounter = pointerQueue.size();
            return true;
        }
        reset();
        return false;
    }

    /** Ends the current sequence. */
    public void reset() {
        inSequence = false;
    }

    public Boolean isSequenceStarted() {
        return sequenceStarted;
    }

    public Integer getSequenceCounter() {
        return sequenceCounter;
    }

    @Override
    public String toString() {
        return "[window=" + windowMs + "ms, count=" + minCount + ", samples=" + pointerQueue.size() + "]";
    }
}
