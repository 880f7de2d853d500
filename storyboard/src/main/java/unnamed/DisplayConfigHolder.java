/*
 * Pairs the display options with a context. The context may be null, in which case
 * DisplayInfoReader falls back to its own context.
 */
package unnamed;

import android.content.Context;

/**
 * The display options with the context whose display they describe.
 */
public class DisplayConfigHolder {
    public final DisplayConfig config;
    public final Context context;

    public DisplayConfigHolder(DisplayConfig config, Context context) {
        this.config = config;
        this.context = context;
    }
}
