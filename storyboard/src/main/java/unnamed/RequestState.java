/*
 * Two settings fixed at construction and never range-checked here. Both fields are public and
 * final, so the getters only mirror them, and getFrameConfig returns the quality value.
 */
package unnamed;

/**
 * How the snapshot of one event is taken: the scale it is drawn at (1/scaleFactor of the screen)
 * and the frame's encoding quality (0 to 100).
 */
public class RequestState {
    public final int scaleFactor;
    public final int frameQuality;

    public RequestState(int scaleFactor, int frameQuality) {
        this.scaleFactor = scaleFactor;
        this.frameQuality = frameQuality;
    }

    public int getScaleFactor() {
        return scaleFactor;
    }

    /** The quality the frame is encoded with. */
    public int getFrameConfig() {
        return frameQuality;
    }
}
