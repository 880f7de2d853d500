package unnamed;

public class StatsDataProcessor extends EventProcessor2 {

    public final CounterStore counterStore;

    public StatsDataProcessor(ServiceLocator components) {
        super(components);
        this.counterStore = (CounterStore) components.getService(33);
    }

    /**
     * Debug records pass through untouched. Every other record gets the built event payload and
     * the drained counters. The result is always Processed.
     */
    @Override
    public EventProcessor2.ProcessResult process(EventRecord.Kind kind, UserActionEvent userActionEvent, ProcessingContext processingContext) {
        if (kind != EventRecord.Kind.Debug) {
            final Event2 event = (Event2) services.getService(13);
            if (userActionEvent.getRequestState() != null) {
                event.setRequestState(userActionEvent.getRequestState());
            }
            userActionEvent.setJsonPayload(event.build());
            userActionEvent.putExtra("statsData", counterStore.drainCounts());
        }
        return EventProcessor2.ProcessResult.Processed;
    }
}
