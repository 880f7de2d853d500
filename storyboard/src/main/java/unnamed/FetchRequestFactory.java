/*
 * Builds a fresh, mutable parameter map holding the settings' app id and session id.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the parameters of a configuration fetch.
 */
public abstract class FetchRequestFactory {

    /** The application and session that the configuration is fetched for. */
    public static Map create(AppSettingsProvider settings, ServiceLocator services) {
        Map<String, Object> params = new HashMap<>();
        // The keys are fixed here; the values are whatever the settings return, null included.
        params.put("appId", settings.getAppId());
        params.put("sessionId", settings.getSessionId());
        return params;
    }
}
