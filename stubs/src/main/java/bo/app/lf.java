package bo.app;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for bo.app.lf, an obfuscated manager inside an older Braze SDK that no published
 * artifact holds: it keeps the events that its event subscriber hands on.
 */
public class lf {

    /** Events handed on through {@link #a}, in order. */
    public final List<Object> received = new ArrayList<>();

    /** Hands an event to the manager. */
    public static void a(lf manager, Object event) {
        manager.received.add(event);
    }
}
