/*
 * Declares a chain link that keeps its successor and processes one event against a tracker
 * context.
 */
package unnamed;

public interface ChainedProcessor{
    void setNext(ChainedProcessor next);
    ChainedProcessor getNext();
    EventProcessor2.ProcessResult process(InputEventType.EventType kind, UserActionEvent event, AnimationSegmentTracker context) throws EventException;
}
