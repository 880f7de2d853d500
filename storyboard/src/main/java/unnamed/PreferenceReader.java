/*
 * A thin wrapper over one private SharedPreferences file. Every write opens its own editor and
 * commits with apply, so each call is a separate background write, while reads in this process see
 * the new value at once.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's shared preferences. Writes are applied in the background.
 */
public class PreferenceReader {
    public static final String NAME = "sdk_preferences";
    public final SharedPreferences prefs;

    public PreferenceReader(Context context) {
        this.prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        // An absent key reads as null.
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    /** A null value removes the key. */
    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }
}
