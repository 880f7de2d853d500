/*
 * Flags taps that land on a view which, like all its ancestors, isn't interactive, and attaches a
 * DEAD_CLICK anomaly that counts the queued touches on that view.
 */
package unnamed;

import android.view.View;
import android.view.ViewParent;
import android.webkit.WebView;

import java.util.Collection;

import unnamed.InputEventType.EventType;
import unnamed.SequenceEvent.AnomalyType;

/**
 * A dead click: a tap on a view that nothing reacts to (neither it nor a parent takes clicks or
 * input). The counter is how many of the queued touches hit that same view.
 */
public class DeadClickDetector implements StruggleDetectors.Detector {
    public final StruggleDetectors detectors;

    public DeadClickDetector(StruggleDetectors detectors) {
        this.detectors = detectors;
    }

    @Override
    public boolean isTriggered(UserActionEvent event) {
        View view = event.getTargetView();
        if (event.getActionTypeValue() != GestureType.Tap || view == null || view instanceof WebView) {
            return false;
        }
        for (ViewParent v = view.getParent(); ; v = v.getParent()) {
            // The first pass tests the tapped view itself, then each parent in turn; any
            // interactive one means something handles the tap.
            if (ViewUtils.isInteractive(view)) {
                return false;
            }
            // Reaching a parent that isn't a View, such as the view root, means the chain ran out
            // with nothing interactive.
            if (!(v instanceof View)) {
                return true;
            }
            view = (View) v;
        }
    }

    @Override
    public void onTriggered(UserActionEvent event) {
        int count = 0;
        Collection<BaseDetector.PointerSample> touches = detectors.eventQueues.get(EventType.Touch);
        // Example: three queued touches on the tapped view give a count of 3 and false for the
        // flag; a single one gives 1 and true.
        for (BaseDetector.PointerSample sample : touches) {
            if (sample.getView() == event.getTargetView()) {
                count++;
            }
        }
        event.setPageInfo(new SequenceEvent(AnomalyType.DEAD_CLICK, count <= 1, count));
    }
}
