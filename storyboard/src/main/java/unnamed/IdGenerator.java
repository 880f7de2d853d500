/*
 * Maps an orientation constant to its JSON name; any value that is neither portrait nor landscape
 * gives undefined.
 */
package unnamed;

import android.content.res.Configuration;

/**
 * Turns the screen orientation of an action into the name the event JSON carries.
 */
public abstract class IdGenerator {

    /** "portrait" or "landscape" for the Configuration.ORIENTATION_* values, else "undefined". */
    public static String toId(int orientation) {
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                return "portrait";
            case Configuration.ORIENTATION_LANDSCAPE:
                return "landscape";
            default:
                // Any unrecognised value, including ORIENTATION_UNDEFINED, lands here.
                return "undefined";
        }
    }
}
