/*
 * For every event kind except Debug, builds the event's JSON payload from an Event2 service, first
 * copying the event's request state into it when present. It also attaches the counter store's
 * drained counts under statsData. The result is always Processed, whatever the kind.
 */
package unnamed;

public class StatsDataProcessor extends EventProcessor2 {

    public final CounterStore counterStore;

    public StatsDataProcessor(ServiceLocator components) {
        super(components);
        this.counterStore = (CounterStore) components.getService(33);
    }

    @Override
    public EventProcessor2.ProcessResult process(InputEventType.EventType kind, UserActionEvent userActionEvent, AnimationSegmentTracker processingContext) {
        if (kind != InputEventType.EventType.Debug) {
            final Event2 event = (Event2) serviceLocator.getService(13);
            if (userActionEvent.getRequestState() != null) {
                event.setRequestState(userActionEvent.getRequestState());
            }
            userActionEvent.setJsonPayload(event.build());
            userActionEvent.putExtra("statsData", counterStore.drainCounts());
        }
        return EventProcessor2.ProcessResult.Processed;
    }
}
