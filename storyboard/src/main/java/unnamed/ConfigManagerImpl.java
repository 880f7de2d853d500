/*
 * Extends the base configuration manager with the session's collaborators and passes the rest to
 * the base. Starting installs the crash handler, then loads the configuration, and always reports
 * success. The fetch callback lets the base apply the result, stops when the base declines it or
 * the JSON is invalid, and otherwise reads the current configuration, applies the monitoring
 * override and hands it to the update path.
 */
package unnamed;

import android.app.Application;

import org.json.JSONException;

/**
 * The session task: loads the stored configuration, fetches the server's, applies it and tells
 * the configuration listeners; a session the configuration does not monitor (or a device it
 * excludes) gets monitorSession false. Crash recording is installed while the session runs.
 */
public class ConfigManagerImpl extends BaseConfigManager {
    public static final Logger LOG = LoggerFactory.getLogger(ConfigManagerImpl.class);
    /** The configuration before any was loaded. */
    public static final Object DEFAULT_STATE = ConfigProvider.emptyConfig();

    public final EventRouter sessionStore;
    public final PluginConfig sessionManager;
    public final ConfigSource captureSettings;
    public final CrashHandler crashHandler;
    public final PermissionChecker permissionChecker;

    /**
     * sessionStore, sessionManager, captureSettings and permissionChecker are only stored here;
     * offlineAllowed and fetchRequired go to the base unchanged.
     */
    public ConfigManagerImpl(RemoteConfig configSource, ConfigFetcher fetcher, TaskScheduler executor,
                             EventRouter sessionStore, Application context, PreferenceReader storage,
                             Event2 session, PluginConfig sessionManager, ConfigSource captureSettings,
                             CrashHandler crashHandler, PermissionChecker permissionChecker,
                             ServiceLocator serviceLocator, boolean offlineAllowed, boolean fetchRequired) {
        super(configSource, fetcher, context, storage, executor, session, serviceLocator, offlineAllowed, fetchRequired);
        this.sessionStore = sessionStore;
        this.sessionManager = sessionManager;
        this.captureSettings = captureSettings;
        this.crashHandler = crashHandler;
        this.permissionChecker = permissionChecker;
    }

    @Override
    public boolean doStart() {
        // The handler is installed before the configuration load begins, so it is already in place
        // for everything the load triggers.
        crashHandler.install();
        loadConfiguration();
        return true;
    }

    /** Runs on the scheduler's LoadConfig task that fetched. */
    @Override
    public void onConfigFetched(boolean success, String messageOrConfiguration) {
        try {
            // A false result means the base did not take this fetch, so no listener hears anything
            // from this callback.
            if (!applyFetchResult(success, messageOrConfiguration)) {
                return;
            }
        } catch (JSONException e) {
            LOG.logException('e', "Failed applying the application configuration", e);
            // Malformed JSON reaches the configuration listeners as an error rather than an
            // update.
            notifyError(e);
            return;
        }
        RemoteConfig2 config = configSource.getConfig();
        // A true result only adds a log line; the configuration goes on to onConfigUpdated either
        // way.
        if (applyMonitorOverride(config)) {
            LOG.log('i', "Session is not monitored under the application configuration");
        }
        onConfigUpdated(config);
    }
}
