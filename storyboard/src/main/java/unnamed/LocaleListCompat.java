/*
 * Wraps a list of locales behind a LocaleListImpl so callers use one API on every Android version.
 * From API 24 it delegates to the platform LocaleList; below that it uses an array-backed
 * implementation. Factory methods build lists from Locale values or from comma-separated language
 * tags, and the instance methods forward to the impl. Nested helpers compare locales and wrap the
 * platform LocaleList statics.
 */
package unnamed;

import android.os.Build;
import android.os.LocaleList;

import androidx.annotation.NonNull;

import java.util.Locale;

public final class LocaleListCompat {
    /**
     * Built with no locales when the class loads; getEmpty returns this shared instance.
     */
    public static final LocaleListCompat EMPTY = forLocales();

    public final LocaleListImpl impl;

    public LocaleListCompat(LocaleListImpl impl) {
        this.impl = impl;
    }

    public static LocaleListCompat forLocales(Locale... localeList) {
        if (Build.VERSION.SDK_INT >= 24) {
            return wrap(LocaleListApi.fromLocales(localeList));
        }

        return new LocaleListCompat(new LocaleListArrayImpl(localeList));
    }

    /**
     * Null or empty input yields the shared EMPTY list. split with limit -1 keeps trailing empty
     * entries, so "en," produces two tags, the second empty.
     */
    public static LocaleListCompat forLanguageTags(String langTags) {
        if (langTags == null || langTags.isEmpty()) {
            return getEmpty();
        }
        String[] tags = langTags.split(",", -1);
        Locale[] localeList = new Locale[tags.length];
        for (int i = 0; i < localeList.length; i++) {
            // Uses Locale.forLanguageTag, which reads hyphenated BCP 47 tags, not the underscore
            // forms that parseLanguageTag also accepts.
            localeList[i] = LocaleUtils.forTag(tags[i]);
        }
        return forLocales(localeList);
    }

    /**
     * Splits on hyphens if any are present, otherwise on underscores, and uses at most three
     * parts; extra parts are ignored. Example: en-US-POSIX gives language en, country US and
     * variant POSIX.
     */
    public static Locale parseLanguageTag(String languageTag) {
        if (languageTag.contains("-")) {
            String[] args = languageTag.split("-", -1);
            if (args.length > 2) {
                // Format: $language-$country-$variant
                return new Locale(args[0], args[1], args[2]);
            } else if (args.length > 1) {
                // Format: $language-$country
                return new Locale(args[0], args[1]);
            } else if (args.length == 1) {
                // Format: $language
                return new Locale(args[0]);
            }
        } else if (!languageTag.contains("_")) {
            return new Locale(languageTag);
        } else {
            String[] args = languageTag.split("_", -1);
            if (args.length > 2) {
                // Format: $language_$country_$variant
                return new Locale(args[0], args[1], args[2]);
            } else if (args.length > 1) {
                // Format: $language_$country
                return new Locale(args[0], args[1]);
            } else if (args.length == 1) {
                // Format: $language
                return new Locale(args[0]);
            }
        }
        throw new IllegalArgumentException("Can not parse language tag: [" + languageTag + "]");
    }

    public static LocaleListCompat getEmpty() {
        return EMPTY;
    }

    public static LocaleListCompat wrap(LocaleList locales) {
        return new LocaleListCompat(new LocaleListWrapperImpl(locales));
    }

    /**
     * Equality and hashCode both delegate to the impl, which keeps them consistent with each
     * other.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof LocaleListCompat && impl.equals(((LocaleListCompat) other).impl);
    }

    public Locale get(int index) {
        return impl.get(index);
    }

    public boolean isEmpty() {
        return impl.isEmpty();
    }

    public int size() {
        return impl.size();
    }

    public String toLanguageTags() {
        return impl.toLanguageTags();
    }

    @Override
    public int hashCode() {
        return impl.hashCode();
    }

    /**
     * Returned as Object because the underlying type depends on which impl is in use.
     */
    public Object unwrap() {
        return impl.unwrap();
    }

    @Override
    public String toString() {
        return impl.toString();
    }

    public abstract static class LocaleUtils{
        public static final Locale[] PSEUDO_LOCALES = {
                new Locale("en", "XA"), //pseudo locale for detecting Hard coded strings not in Localization
                new Locale("ar", "XB")}; // pseudo locale for latin number to native/arabic numerals

        public static Locale forTag(String languageTag) {
            return Locale.forLanguageTag(languageTag);
        }

        public static boolean isPseudo(Locale locale){
            for (Locale pseudoLocale : PSEUDO_LOCALES) {
                if(pseudoLocale.equals(locale)){
                    return true;
                }
            }
            return false;
        }

        /**
         * Identical locales always match. Otherwise the languages must match and neither locale
         * may be a pseudo locale. If the first locale has a script, the second's script must equal
         * it. If it has none, a first locale without a country matches any country in the second,
         * so the order of arguments matters.
         */
        public static boolean isSameLocale(@NonNull Locale locale1, @NonNull Locale locale2){
            if(locale1.equals(locale2)){
                return true;
            }

            if(!locale1.getLanguage().equals(locale2.getLanguage())){
                return false;
            }

            if(!isPseudo(locale1) && !isPseudo(locale2)){
                String script = ScriptUtils.getScript(locale1);

                if(script.isEmpty()) {
                    String localeCountry = locale1.getCountry();
                    return localeCountry.isEmpty() || localeCountry.equals(locale2.getCountry());
                }else{
                    return script.equals(ScriptUtils.getScript(locale2));
                }
            }else{
                return false;
            }
        }
    }

    /**
     * Thin static wrappers over platform LocaleList calls. They are only usable from API 24, which
     * forLocales checks before calling.
     */
    public abstract static class LocaleListApi{

        public static LocaleList fromLocales(Locale... localeList){
            return new LocaleList(localeList);
        }

        public static LocaleList adjustedDefault(){
            return LocaleList.getAdjustedDefault();
        }

        public static LocaleList defaultList(){
            return LocaleList.getDefault();
        }
    }

}
