/*
 * Packs one throwable into an EventData named after GestureType.UnHandledException and sends it
 * straight to the EventRouter; it keeps no state of its own.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands a crash to the session's event store as an Error event: the throwable, its thread, the
 * stack traces of all threads, the time and whether it ends the app ("isFatalException").
 */
public class UncaughtExceptionReporter {
    public final EventRouter store;

    public UncaughtExceptionReporter(EventRouter store) {
        this.store = store;
    }

    public void report(Thread thread, Throwable throwable, boolean fatal) {
        Map<String, Object> data = new HashMap<>();
        data.put("throwable", throwable);
        data.put("thread", thread);
        // Every thread's stack is walked only for a fatal crash; a non-fatal one still gets the
        // key, holding an empty map, so readers always find it.
        data.put("threadStacktraces", fatal ? Thread.getAllStackTraces() : new HashMap<>());
        data.put("timestamp", System.currentTimeMillis());
        data.put("isFatalException", fatal);
        store.onEvent(EventRouter.EventType.Error, new EventData(GestureType.UnHandledException.name(), data));
    }
}
