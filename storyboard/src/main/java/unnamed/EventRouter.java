/*
 * Contract of the session's event store: EventProcessor registers a callback for every EventType,
 * and producers such as EventRecorder call onEvent.
 */
package unnamed;

/**
 * Events arrive with their type; result callbacks are registered separately for each event type.
 */
public interface EventRouter {
    void onEvent(EventType eventType, EventData eventData);

    void addResultCallback(EventType eventType, ResultCallback resultCallback);

    /**
     * EventProcessor maps each constant to a user action trigger; a new constant falls into its
     * View default.
     */
    public enum EventType {
        ViewFocusedChanged,
        ViewTouched,
        ViewItemSelected,
        WebViewEvent,
        DialogPopup,
        StartScreenName,
        Error,
        Custom,
        PayLoad,
        PageUnload,
        Background,
        DomBlob,
        ActivityLoaded,
        Stats,
        Debug
    }

    public interface ResultCallback {
        void onResult(EventData eventData);
    }
}
