// Stand-in for androidx.core.os.LocaleListPlatformWrapper (AndroidX core, not reachable here): a
// LocaleListCompat store over the platform LocaleList (API 24 and up).
package unnamed;

import android.os.LocaleList;

import java.util.Locale;

/** Delegates to the platform LocaleList. */
public final class LocaleListWrapperImpl implements LocaleListImpl {
    private final LocaleList locales;

    public LocaleListWrapperImpl(LocaleList locales) {
        this.locales = locales;
    }

    @Override
    public Locale get(int index) {
        return locales.get(index);
    }

    @Override
    public boolean isEmpty() {
        return locales.isEmpty();
    }

    @Override
    public int size() {
        return locales.size();
    }

    @Override
    public String toLanguageTags() {
        return locales.toLanguageTags();
    }

    @Override
    public Object unwrap() {
        return locales;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LocaleListImpl && locales.equals(((LocaleListImpl) other).unwrap());
    }

    @Override
    public int hashCode() {
        return locales.hashCode();
    }

    @Override
    public String toString() {
        return locales.toString();
    }
}
