/*
 * An immutable bundle of three references handed out together, so a consumer gets the
 * configuration, the context and the settings provider from one object.
 */
package unnamed;

import android.content.Context;

/**
 * What service 18 gives: the configuration together with the app's context and settings.
 */
public class ConfigLoader {
    public final RemoteConfig2 config;
    public final Context context;
    public final AppSettingsProvider settings;

    public ConfigLoader(RemoteConfig2 config, Context context, AppSettingsProvider settings) {
        this.config = config;
        this.context = context;
        this.settings = settings;
    }
}
