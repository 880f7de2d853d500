// Stand-in for androidx.core.text.ICUCompat (AndroidX core, not reachable here): a locale's script,
// with likely subtags added.
package unnamed;

import android.icu.util.ULocale;

import java.util.Locale;

/** Script lookup through ICU. */
public final class ScriptUtils {
    /** The script of the locale once likely subtags are added, e.g. "Latn" for en; may be empty. */
    public static String getScript(Locale locale) {
        // Always calls android.icu, which exists from API 24 only; ICUCompat falls back to another
        // lookup on older levels.
        return ULocale.addLikelySubtags(ULocale.forLocale(locale)).getScript();
    }
}
