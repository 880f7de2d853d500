/*
 * Wraps an EventProcessorApi with an open flag fixed at construction; pass forwards work only when
 * the gate is open and otherwise drops it silently.
 */
package unnamed;

/**
 * Lets native screen work (fragments) into the event pipeline, or not: it is closed for apps whose
 * screens come from React Native.
 */
public class SessionGate {
    public final EventProcessorApi pipeline;
    public final boolean open;

    public SessionGate(EventProcessorApi pipeline, boolean open) {
        this.pipeline = pipeline;
        this.open = open;
    }

    public boolean isOpen() {
        return open;
    }

    /** Runs the work through the pipeline when the gate is open. */
    public void pass(Runnable work) {
        if (open) {
            pipeline.execute(work);
        }
    }
}
