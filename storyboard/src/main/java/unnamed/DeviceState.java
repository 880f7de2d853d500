/*
 * Collects the device's fixed properties once, at construction, and serves them through Event2
 * together with the live connection type and the session flags. build() turns the same property
 * map into the device JSON. It adds the connection name and, when a request state has been set,
 * its scale factor. reset() returns the flags to their starting values for a new session. The
 * flags are volatile, so they can be set on one thread and read on another.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session handle (service 13): the device's properties that configuration filters match, its
 * connection, and the session's snapshot and active flags.
 */
public class DeviceState implements Event2 {
    public final Context context;
    /**
     * Filled in the constructor with os, osVersion, sdkLevel, manufacturer, brand, model and
     * appVersion. getDeviceProperties hands out this same map, so device filters and build() see
     * the same keys.
     */
    public final Map<String, Object> deviceProperties = new HashMap<>();
    public volatile boolean takeSnapshot = true;
    public volatile boolean active;
    public volatile RequestState requestState;

    public DeviceState(Context context, PluginConfig.VersionInfo versionInfo) {
        this.context = context;
        deviceProperties.put("os", "Android");
        deviceProperties.put("osVersion", Build.VERSION.RELEASE);
        deviceProperties.put("sdkLevel", Build.VERSION.SDK_INT);
        deviceProperties.put("manufacturer", Build.MANUFACTURER);
        deviceProperties.put("brand", Build.BRAND);
        deviceProperties.put("model", Build.MODEL);
        deviceProperties.put("appVersion", versionInfo.getVersionName());
    }

    /** A new session starts: snapshots on, not active yet. */
    public void reset() {
        takeSnapshot = true;
        active = false;
    }

    @Override
    public Map getDeviceProperties() {
        return deviceProperties;
    }

    @Override
    public ConnectivityUtils.ConnectionState getConnectionType() {
        return ConnectivityUtils.getConnectionState(context);
    }

    @Override
    public void setTakeSnapshot(boolean takeSnapshot) {
        this.takeSnapshot = takeSnapshot;
    }

    public boolean isTakeSnapshot() {
        return takeSnapshot;
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    /** Snapshots are drawn at about 160 dpi: the display density, rounded, at least 1. */
    @Override
    public int getPainterConfig() {
        // A density of 2.75 rounds to 3 and 0.75 rounds to 1. The max keeps a density below 0.5,
        // which rounds to 0, from giving 0.
        return Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
    }

    @Override
    public void setRequestState(RequestState requestState) {
        this.requestState = requestState;
    }

    @Override
    public JSONObject build() {
        JSONObject json = new JSONObject(deviceProperties);
        try {
            json.put("connection", getConnectionType().name());
            // The volatile field is read once into a local, so a concurrent setRequestState cannot
            // change it between the null check and the use.
            RequestState request = requestState;
            if (request != null) {
                json.put("scaleFactor", request.getScaleFactor());
            }
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchecked, so callers of build() need not
            // handle it.
            throw new IllegalStateException(e);
        }
        return json;
    }
}
