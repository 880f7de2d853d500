/*
 * Turns the remote setting recordAndUploadPolicy into a numeric policy, and answers two network
 * gates from that policy and the current connection type. onConfig replaces the policy field that
 * both gates read; until onConfig runs, policy 0 lets everything through.
 */
package unnamed;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class RecordingPolicy implements ActivityLifecycleListener {


    /**
     * Names match exactly; e.g. "RecordAllUploadWiFi" gives 2, which allows recording off WiFi but
     * blocks uploading.
     */
    public static final Map policyCodes = new HashMap<>();

    static {
        policyCodes.put("All", 0);
        policyCodes.put("WiFi", 1);
        policyCodes.put("RecordAllUploadWiFi", 2);
    }

    public Event2 uploadWatcher;
    public Integer policy = 0;

    public RecordingPolicy(final Event2 uploadWatcher){
        this.uploadWatcher = uploadWatcher;
    }

    @Override
    public void onConfig(RemoteConfig2 remoteConfig) {
        final String policyName = (String) remoteConfig.get("recordAndUploadPolicy", "All");
        final Integer configuredPolicy = (Integer) policyCodes.get(policyName);
        // A missing or unknown name falls back to 0, the least restrictive code.
        policy = configuredPolicy != null ? configuredPolicy : 0;
    }

    public boolean isAllowedOnCurrentNetwork() {
        // The recording gate (ConfigUpdateListener): only policy 1 blocks off WiFi.
        return 1 != policy || isOnWifi();
    }


    public boolean allowsUpload() {
        // The upload gate (BaseEventQueue): policies 1 and 2 both block uploading off WiFi.
        return !requiresWifi() || isOnWifi();
    }

    public final boolean isOnWifi() {
        return ConnectivityUtils.ConnectionState.Wifi == uploadWatcher.getConnectionType();
    }

    public final boolean requiresWifi() {
        return 1 == policy || 2 == policy;
    }

    @Override
    public Collection getConfigTypes() {
        return RemoteConfig2.DEFAULT_KEYS;
    }
}
