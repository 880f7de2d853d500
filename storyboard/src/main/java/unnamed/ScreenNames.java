/*
 * Gives the single form, trimmed and lower-cased, under which masking rules look up a screen name.
 */
package unnamed;

import java.util.Locale;

/**
 * Screen names as masking rules key them.
 */
public abstract class ScreenNames {

    /** The name trimmed and in lower case, so that rules match however a screen name is written. */
    public static String normalize(String name) {
        // Locale.ROOT keeps the lowering the same on every device language; a null name throws
        // NullPointerException.
        return name.trim().toLowerCase(Locale.ROOT);
    }
}
