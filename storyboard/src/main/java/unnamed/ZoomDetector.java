/*
 * Fires on a ZoomIn or ZoomOut event, then counts the zoom gestures among the queued touch samples
 * and attaches the result to the event as a ZOOM sequence.
 */
package unnamed;

import java.util.Collection;

import unnamed.InputEventType.EventType;
import unnamed.SequenceEvent.AnomalyType;

/**
 * A zoom: the user pinches to read the screen. The counter is how many zooms the queued touches
 * hold (the queue starts afresh on each new screen).
 */
public class ZoomDetector implements StruggleDetectors.Detector {
    public final StruggleDetectors detectors;

    public ZoomDetector(StruggleDetectors detectors) {
        this.detectors = detectors;
    }

    public static boolean isZoom(GestureType gesture) {
        return gesture == GestureType.ZoomIn || gesture == GestureType.ZoomOut;
    }

    @Override
    public boolean isTriggered(UserActionEvent event) {
        return isZoom(event.getActionTypeValue());
    }

    @Override
    public void onTriggered(UserActionEvent event) {
        int count = 0;
        Collection<BaseDetector.PointerSample> touches = detectors.eventQueues.get(EventType.Touch);
        for (BaseDetector.PointerSample sample : touches) {
            if (isZoom(sample.gesture)) {
                count++;
            }
        }
        // The flag is true for zero or one queued zooms: with ZoomIn, a tap and ZoomOut queued,
        // count is 2 and the flag false.
        event.setPageInfo(new SequenceEvent(AnomalyType.ZOOM, count <= 1, count));
    }
}
