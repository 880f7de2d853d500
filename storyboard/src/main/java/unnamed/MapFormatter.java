package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.Map;
import java.util.Objects;

/**
 * Small helpers for values, maps and contexts.
 */
public final class MapFormatter {

    private MapFormatter() {
    }

    /** Null-safe equality. */
    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }

    /** The map as "{key=value, ...}", or "null". */
    public static String format(Map map) {
        return String.valueOf(map);
    }

    /**
     * The activity behind a context, unwrapping at most maxDepth context wrappers; null when there
     * is none.
     */
    public static Activity findActivity(Context context, int maxDepth) {
        Context current = context;
        for (int i = 0; current != null && i <= maxDepth; i++) {
            if (current instanceof Activity) {
                return (Activity) current;
            }
            if (!(current instanceof ContextWrapper)) {
                return null;
            }
            current = ((ContextWrapper) current).getBaseContext();
        }
        return null;
    }
}
