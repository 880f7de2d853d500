/*
 * Normalises selectors so that blank and padded ones compare alike.
 */
package unnamed;

import android.text.TextUtils;

/**
 * View selectors as masking rules compare them.
 */
public final class ViewNames {

    private ViewNames() {
    }

    /** The selector trimmed, or null when it is null or blank. */
    public static String resolve(String selector) {
        // " a>b " gives "a>b", while "" and "  " give null.
        return selector == null || TextUtils.isEmpty(selector.trim()) ? null : selector.trim();
    }
}
