/*
 * Holds, fixed at construction, what an event carries about its window: the scroll offset as given
 * and the flag that its frame came with the event.
 */
package unnamed;

import android.graphics.Point;

/**
 * What an event knows of the window it happened in: its scroll offset and whether the event
 * brought its own frame (a hybrid page's snapshot), which then is not replaced by a native one.
 */
public class WindowInfo {
    public final Point scrollOffset;
    public final boolean ownFrameState;

    public WindowInfo(Point scrollOffset, boolean ownFrameState) {
        this.scrollOffset = scrollOffset;
        this.ownFrameState = ownFrameState;
    }

    public Point getScrollOffset() {
        return scrollOffset;
    }

    public boolean hasOwnFrameState() {
        return ownFrameState;
    }
}
