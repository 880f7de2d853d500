/*
 * Each implementation handles one kind of view: accepts tests a view, and track records it.
 */
package unnamed;

import android.view.View;

/**
 * Records a kind of view that the host app hands to the agent (SessionAgent.trackView).
 */
public interface ViewTrackerBase {
    boolean accepts(View view);

    /** False when the view could not be tracked. */
    boolean track(View view);
}
