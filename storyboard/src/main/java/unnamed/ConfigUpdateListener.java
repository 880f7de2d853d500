/*
 * Runs each configuration through two gates before any session callback: the monitorSession flag,
 * and the recording policy, which is fed the configuration before being asked about the network.
 * When the policy refuses, the configuration is marked unmonitored and sent back through the
 * remote configuration's listeners before the exclusion is reported. The started flag makes the
 * first configuration that passes start the session and later ones update it; an exclusion does
 * not reset it.
 */
package unnamed;

import java.util.Collection;
import java.util.Map;

/**
 * Tells the session listeners what a session's configuration means: the first one starts the
 * session (initialized, then started with the configuration), later ones update it. A session the
 * configuration does not monitor, or whose policy forbids recording on the current network, is
 * excluded instead; a configuration that could not be loaded fails the session. A warning that
 * the configuration's listeners left in it as "warnMsg" is passed on to the session listeners.
 */
public class ConfigUpdateListener implements ConfigListener {
    public final RemoteConfig remoteConfig;
    public final RecordingPolicy recordingPolicy;
    public final SessionListener sessionListener;
    public boolean started;

    public ConfigUpdateListener(RemoteConfig remoteConfig, RecordingPolicy recordingPolicy, SessionListener sessionListener) {
        this.remoteConfig = remoteConfig;
        this.recordingPolicy = recordingPolicy;
        this.sessionListener = sessionListener;
    }

    @Override
    public void onConfig(RemoteConfig2 config) {
        Map<String, Object> values = config.asMap();
        // A missing monitorSession key reads as FALSE, so a configuration must opt in; the value
        // is expected to be a Boolean.
        if (!(Boolean) config.get("monitorSession", Boolean.FALSE)) {
            sessionListener.onSessionExcluded("Session configured to not be monitored", values);
            return;
        }
        // The policy is updated from this configuration first, so the network check below uses its
        // current rules.
        recordingPolicy.onConfig(config);
        if (!recordingPolicy.isAllowedOnCurrentNetwork()) {
            config.put("monitorSession", Boolean.FALSE);
            // Listeners are notified again with the changed configuration, and the exclusion
            // reports asMap() taken after the change, so it shows monitorSession as false.
            remoteConfig.notifyListeners(config);
            sessionListener.onSessionExcluded("Recording policy does not permit the current network", config.asMap());
            return;
        }
        // Excluded configurations return earlier, so started only becomes true for a configuration
        // that passes both gates.
        if (started) {
            sessionListener.onConfigurationUpdated(values);
        } else {
            started = true;
            sessionListener.onSessionInitialized();
            sessionListener.onSessionStarted(values);
        }
        // The warning follows the start or update callback, only when the key exists, and its
        // value is cast to String.
        if (config.hasKey("warnMsg")) {
            sessionListener.onSessionWarning((String) config.get("warnMsg"));
        }
    }

    @Override
    public void onConfigError(Throwable error) {
        sessionListener.onSessionFailed(error);
    }

    @Override
    public Collection getConfigTypes() {
        return RemoteConfig2.DEFAULT_KEYS;
    }
}
