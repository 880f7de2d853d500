/*
 * Builds per-integration token maps from the latest remote configuration. onConfig swaps the
 * volatile config reference, which starts as the empty configuration, and get, isEnabled and
 * getValue each read it once, so one call sees one configuration whole.
 */
package unnamed;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The values that third-party integrations get from the session (feature type 0 AppsFlyer,
 * 1 Crashlytics): the configuration's section under the integration's name, with the current
 * session id and the app id. getValue reads a value of the configuration: a plain one, or the
 * "url" of a section (the replay link's base is the crashlytics section's url).
 */
public class IntegrationTokens implements ActivityLifecycleListener {
    public static final String[] NAMES = {"appsflyer", "crashlytics"};

    public final SessionListener sessionListener;
    public final AppSettingsProvider settings;
    public final SessionIdHolder sessionIdHolder;
    public volatile RemoteConfig2 config = ConfigProvider.emptyConfig();

    public IntegrationTokens(SessionListener sessionListener, AppSettingsProvider settings, SessionIdHolder sessionIdHolder) {
        this.sessionListener = sessionListener;
        this.settings = settings;
        this.sessionIdHolder = sessionIdHolder;
    }

    /** The integration's values, or null for an unknown type or one the configuration lacks. */
    public Map get(int featureType) {
        // A negative or too large type gives null without reading config, so featureType 2 returns
        // null.
        Object section = featureType >= 0 && featureType < NAMES.length ? config.get(NAMES[featureType]) : null;
        if (!(section instanceof Map)) {
            return null;
        }
        Map<String, String> tokens = new HashMap<>();
        // Keys and values go through String.valueOf, so a number 5 becomes "5" and a null value
        // becomes "null".
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) section).entrySet()) {
            tokens.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }
        // Put after the copied entries, so these two override any same-named keys of the section;
        // a null session id is stored as null.
        tokens.put("sessionId", sessionIdHolder.getSessionId());
        tokens.put("appId", settings.getAppId());
        return tokens;
    }

    /** Whether the configuration has the integration's values for a running session. */
    public boolean isEnabled(int featureType) {
        return sessionIdHolder.getSessionId() != null && get(featureType) != null;
    }

    public String getValue(String key) {
        Object value = config.get(key);
        // A section map gives its "url" entry; a missing key, or a value that is not a String,
        // gives null.
        if (value instanceof Map) {
            value = ((Map<?, ?>) value).get("url");
        }
        return value instanceof String ? (String) value : null;
    }

    @Override
    public void onConfig(RemoteConfig2 config) {
        this.config = config;
    }

    @Override
    public Collection getConfigTypes() {
        return RemoteConfig2.DEFAULT_KEYS;
    }
}
