/*
 * Stateless static helpers built on Objects.equals, String.valueOf and a bounded walk down a
 * ContextWrapper chain.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.Map;
import java.util.Objects;

/**
 * Small helpers for logging maps, comparing values and finding a context's activity.
 */
public abstract class MapFormatter {

    /** Whether both are null or equal. */
    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }

    /** The entries as "{key=value, ...}", or "null". */
    public static String format(Map map) {
        return String.valueOf(map);
    }

    /**
     * The activity the context is or wraps, unwrapping at most maxDepth context wrappers; null
     * when there is none.
     */
    public static Activity findActivity(Context context, int maxDepth) {
        // The bound counts the contexts checked, so maxDepth 0 checks only the given context, and
        // maxDepth 2 checks it and up to two unwrapped base contexts. A negative maxDepth returns
        // null at once, and a null base context ends the walk.
        for (int depth = 0; context != null && depth <= maxDepth; depth++) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            if (!(context instanceof ContextWrapper)) {
                return null;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
