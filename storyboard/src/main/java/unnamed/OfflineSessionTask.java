/*
 * doStart calls loadConfiguration and reports true at once; the stored configuration arrives
 * through onConfigFetched. That method applies it with applyFetchResult, and exactly one listener
 * callback follows. The listener hears of a failure when nothing could be applied or parsing
 * threw; otherwise it hears the session was excluded or started, depending on
 * applyMonitorOverride. onConfigUpdated runs only on those last two paths.
 */
package unnamed;

import android.app.Application;

import org.json.JSONException;

import java.util.Map;

/**
 * A session without the server: it runs on the configuration stored by an earlier session (with
 * the local one) and tells the session listeners whether the session started, was excluded or
 * failed for want of a configuration.
 */
public class OfflineSessionTask extends BaseConfigManager {
    public static final Logger LOG = LoggerFactory.getLogger(OfflineSessionTask.class);

    public final SessionListener sessionListener;

    public OfflineSessionTask(RemoteConfig configSource, ConfigFetcher fetcher, Application application,
                              TaskScheduler executor, Event2 session, ServiceLocator serviceLocator,
                              boolean offlineAllowed, SessionListener sessionListener) {
        super(configSource, fetcher, application, new PreferenceReader(application), executor, session,
                serviceLocator, offlineAllowed, false);
        this.sessionListener = sessionListener;
    }

    @Override
    public boolean doStart() {
        loadConfiguration();
        return true;
    }

    /** Called with the stored configuration (fetchRequired is false). */
    @Override
    public void onConfigFetched(boolean success, String storedConfiguration) {
        try {
            // A false result becomes an IllegalStateException, so the listener always receives a
            // Throwable when the session fails.
            if (!applyFetchResult(success, storedConfiguration)) {
                sessionListener.onSessionFailed(new IllegalStateException("No stored application configuration"));
                return;
            }
        } catch (JSONException e) {
            LOG.logException('e', "Failed applying the stored configuration", e);
            sessionListener.onSessionFailed(e);
            return;
        }
        // Read from configSource after applyFetchResult succeeded, so the values passed to the
        // listener are the ones just applied.
        RemoteConfig2 config = configSource.getConfig();
        Map<String, Object> values = config.asMap();
        if (applyMonitorOverride(config)) {
            sessionListener.onSessionExcluded("Session configured to not be monitored", values);
        } else {
            sessionListener.onSessionStarted(values);
        }
        // Runs after the listener callback, in both the excluded and the started case.
        onConfigUpdated(config);
    }
}
