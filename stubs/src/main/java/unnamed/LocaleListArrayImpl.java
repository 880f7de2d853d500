// Stand-in for androidx.core.os.LocaleListCompatWrapper (AndroidX core, not reachable here): a
// LocaleListCompat store over an array, for API levels below 24.
package unnamed;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;

/** The locales in order, duplicates dropped; a null locale throws NullPointerException. */
public final class LocaleListArrayImpl implements LocaleListImpl {
    private final Locale[] locales;

    public LocaleListArrayImpl(Locale... list) {
        LinkedHashSet<Locale> unique = new LinkedHashSet<>();
        for (Locale locale : list) {
            if (locale == null) {
                throw new NullPointerException("list contains a null locale");
            }
            unique.add(locale);
        }
        this.locales = unique.toArray(new Locale[0]);
    }

    @Override
    public Locale get(int index) {
        return index >= 0 && index < locales.length ? locales[index] : null;
    }

    @Override
    public boolean isEmpty() {
        return locales.length == 0;
    }

    @Override
    public int size() {
        return locales.length;
    }

    @Override
    public String toLanguageTags() {
        StringBuilder tags = new StringBuilder();
        for (int i = 0; i < locales.length; i++) {
            tags.append(i == 0 ? "" : ",").append(locales[i].toLanguageTag());
        }
        return tags.toString();
    }

    @Override
    public Object unwrap() {
        return null;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LocaleListArrayImpl && Arrays.equals(locales, ((LocaleListArrayImpl) other).locales);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(locales);
    }

    @Override
    public String toString() {
        // Arrays.toString puts a comma and a space between the locales, unlike AndroidX's
        // LocaleListCompatWrapper, which puts a bare comma between them inside the brackets.
        return Arrays.toString(locales);
    }
}
