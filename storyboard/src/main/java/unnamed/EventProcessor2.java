/*
 * Base class for chain steps. Each subclass implements process, the factory links instances
 * through setNext, and runChain walks the getNext links from the first step, stopping at the first
 * Discard. Because runChain follows the links, steps need not call the next step themselves.
 */
package unnamed;

/**
 * One step of the event processor chain: it looks at an event of a trigger, completes it (target
 * view, view info, snapshot, metrics ...) and says whether the event goes on or is dropped. The
 * chain's factory links the steps with {@link #setNext}; {@link #runChain} runs an event through.
 */
public abstract class EventProcessor2 implements ChainedProcessor {

    /** Whether the event goes on to the next step or is dropped. */
    public enum ProcessResult {
        Processed, Discard
    }

    /**
     * Null when the no-argument constructor is used.
     */
    public ServiceLocator serviceLocator;
    public ChainedProcessor next;

    public EventProcessor2() {
    }

    public EventProcessor2(ServiceLocator serviceLocator) {
        this.serviceLocator = serviceLocator;
    }

    @Override
    public abstract ProcessResult process(InputEventType.EventType type, UserActionEvent event,
                                          AnimationSegmentTracker context) throws EventException;

    @Override
    public void setNext(ChainedProcessor next) {
        this.next = next;
    }

    @Override
    public ChainedProcessor getNext() {
        return next;
    }

    /**
     * Runs the event through the chain from {@code first}; the first step that discards it ends
     * the run (Discard), and a step's EventException reaches the caller.
     */
    public static ProcessResult runChain(ChainedProcessor first, InputEventType.EventType type,
                                         UserActionEvent event, AnimationSegmentTracker context) throws EventException {
        // The loop ends at a null link, so the last step is the one whose next was never set. An
        // empty chain, where first is null, yields Processed.
        for (ChainedProcessor p = first; p != null; p = p.getNext()) {
            if (p.process(type, event, context) == ProcessResult.Discard) {
                return ProcessResult.Discard;
            }
        }
        return ProcessResult.Processed;
    }
}
