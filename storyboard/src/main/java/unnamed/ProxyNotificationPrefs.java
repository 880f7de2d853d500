/*
 * Persists two proxy-notification flags in a private SharedPreferences file and keeps the
 * retention flag in step with a ProxyRegistrar. updateProxyRetention calls the registrar only when
 * the stored flag is absent or differs from the requested value. It records the new value only
 * after the registrar's task succeeds, so a failed call leaves the store unchanged and a later
 * update tries again.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

public abstract class ProxyNotificationPrefs {

    @NonNull
    public static SharedPreferences getPreferences(@NonNull Context context) {
        // The application context is preferred so that every caller reaches the same preferences;
        // the given context is used only when it returns null.
        Context applicationContext = context.getApplicationContext();
        if (applicationContext != null) {
            context = applicationContext;
        }
        return context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
    }

    public static boolean isProxyNotificationInitialized(@NonNull Context context) {
        return getPreferences(context).getBoolean("proxy_notification_initialized",false);
    }

    public static boolean isProxyRetentionSet(@NonNull SharedPreferences preferences,
                                              boolean value) {
        // An absent key counts as not set even for false, so a first request for false still
        // reaches the registrar.
        return preferences.contains("proxy_retention") && preferences.getBoolean("proxy_retention",false) == value;
    }

    public static void storeProxyNotificationInitialized(@NonNull Context context, boolean value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("proxy_notification_initialized", value);
        // apply commits to memory at once and writes to disk asynchronously.
        editor.apply();
    }

    public static void storeProxyRetention(@NonNull Context context, boolean value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("proxy_retention", value);
        editor.apply();
    }

    public static void updateProxyRetention(@NonNull final Context context,
                                            @NonNull ProxyRegistrar registrar, final boolean value) {
        // On builds that fail the check, nothing is read, sent or stored.
        if (!BuildChecks.isSupported()) {
            return;
        }

        SharedPreferences preferences = getPreferences(context);

        if (!isProxyRetentionSet(preferences, value)) {
            // The Runnable::run executor runs the success listener on whichever thread completes
            // the task.
            registrar.setRetention(value)
                    .addOnSuccessListener(Runnable::run, v -> {storeProxyRetention(context, value);});
        }
    }

}
