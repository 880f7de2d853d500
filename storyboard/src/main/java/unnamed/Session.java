/*
 * Holds two values fixed at construction, the painter mode and the frame quality, and builds one
 * RequestState per snapshot from them.
 */
package unnamed;

/**
 * The session's snapshot settings as SnapshotProcessor asks for them: the colour mode it draws in
 * (see Drawing.createPainter) and, per event, the request giving the scale and the frame quality.
 */
public class Session {
    public final int painterMode;
    public final int frameQuality;

    public Session(int painterMode, int frameQuality) {
        this.painterMode = painterMode;
        this.frameQuality = frameQuality;
    }

    /** The request for an event's snapshot, drawn at 1/scaleFactor (at least 1) of the screen. */
    public RequestState createRequestState(int scaleFactor, EventType category) {
        // A scale factor of 0 or below is raised to 1, so 0 gives a full-size request; category is
        // not consulted.
        return new RequestState(Math.max(1, scaleFactor), frameQuality);
    }

    public int getPainterMode() {
        return painterMode;
    }
}
