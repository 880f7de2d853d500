/*
 * Flags a screen as blank when its content tree has no visible leaf view with a size. isTriggered
 * looks up the content frame under the event's anchor view and falls back to the anchor itself.
 * hasContent walks the tree depth first and stops at the first leaf that qualifies. onTriggered
 * attaches a BLANK_PAGE sequence event to the event.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

import unnamed.SequenceEvent.AnomalyType;

/**
 * A blank page: a screen (Activity event) whose content (the window's content frame, or the view
 * itself) shows nothing, no visible view with a size that is not a mere container.
 */
public class BlankPageDetector implements StruggleDetectors.Detector {
    public final StruggleDetectors detectors;

    public BlankPageDetector(StruggleDetectors detectors) {
        this.detectors = detectors;
    }

    @Override
    public boolean isTriggered(UserActionEvent event) {
        View root = event.getAnchorView();
        View content = root == null ? null : root.findViewById(android.R.id.content);
        // A null anchor view never triggers.
        return root != null && !hasContent(content != null ? content : root);
    }

    public static boolean hasContent(View view) {
        if (view.getVisibility() != View.VISIBLE || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return false;
        }
        // A visible, sized ViewGroup with no qualifying child still counts as empty. For example,
        // a full-screen layout holding only hidden or zero-size children is reported as a blank
        // page.
        if (!(view instanceof ViewGroup)) {
            return true;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (hasContent(group.getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onTriggered(UserActionEvent event) {
        event.setPageInfo(new SequenceEvent(AnomalyType.BLANK_PAGE, true, 1));
    }
}
