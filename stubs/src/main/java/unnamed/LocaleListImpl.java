// Stand-in for androidx.core.os.LocaleListInterface (AndroidX core, not reachable here): the
// backing store of a LocaleListCompat.
package unnamed;

import java.util.Locale;

/** An ordered list of locales. */
public interface LocaleListImpl {
    Locale get(int index);

    boolean isEmpty();

    int size();

    String toLanguageTags();

    /** The platform LocaleList behind this list, or null when there is none. */
    Object unwrap();
}
