/*
 * Picks the holder's context when it has one, and its own context otherwise, then returns that
 * context's display metrics through DisplayUtils.
 */
package unnamed;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Reads the display information (service 13 of the upload service) of the holder's context, or of
 * the given context when the holder has none.
 */
public class DisplayInfoReader {
    public final Context context;
    public final DisplayConfigHolder holder;

    public DisplayInfoReader(Context context, DisplayConfigHolder holder) {
        this.context = context;
        this.holder = holder;
    }

    public DisplayMetrics getDisplayInfo() {
        Context source = holder.context != null ? holder.context : context;
        // The result is null when both contexts are null.
        return DisplayUtils.getDisplayMetrics(source);
    }
}
