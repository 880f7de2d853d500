/*
 * Swaps a frame's content for a centred text notice.
 */
package unnamed;

import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The view shown in place of a map that Play services cannot provide.
 */
public final class FallbackViews {

    /** Replaces the frame's content with a centred notice that Play services is not available. */
    public static void showFallback(FrameLayout frame) {
        TextView notice = new TextView(frame.getContext());
        notice.setText("Google Play services is not available.");
        notice.setGravity(Gravity.CENTER);
        // The frame is cleared first so the notice is its only child; MATCH_PARENT on both axes
        // makes CENTER gravity centre the text in the whole frame.
        frame.removeAllViews();
        frame.addView(notice, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private FallbackViews() {
    }
}
