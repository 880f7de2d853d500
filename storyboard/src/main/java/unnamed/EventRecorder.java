/*
 * Captures finished HTTP exchanges as store events. record moves the work to the scheduler, checks
 * the filter rule there, and sends a PayLoad event whose "rawhttp" entry EventProcessor turns into
 * a rawCapture action.
 */
package unnamed;

/**
 * Records exchanges made through java.net connections (FilteredHttpConnection): each finished
 * exchange that a rule accepts is sent as a rawCapture PayLoad event, from the scheduler.
 */
public class EventRecorder extends EventReporter {
    public final EventRouter sender;
    public final TaskScheduler scheduler;

    public EventRecorder(EventRouter sender, RemoteConfig2 config, TaskScheduler scheduler) {
        super(config);
        this.sender = sender;
        this.scheduler = scheduler;
    }

    public void record(final HttpTransaction transaction, final HttpMessage request, final HttpMessage response) {
        scheduler.execute(() -> {
            // The rule check also runs on the scheduler, so the calling thread only schedules the
            // task.
            if (findRule(transaction) == null) {
                return;
            }
            HttpRequestMetric metric = new HttpRequestMetric(transaction.getUrl().toString(), transaction.getRequestMethod(),
                    transaction.getStatusCode(), request, response, transaction.getEndTime() - transaction.getStartTime(),
                    transaction.getStartTime(), 1);
            EventData eventData = new EventData("rawCapture");
            eventData.data.put("rawhttp", metric);
            sender.onEvent(EventRouter.EventType.PayLoad, eventData);
        }, TaskScheduler.TaskType.Event);
    }
}
