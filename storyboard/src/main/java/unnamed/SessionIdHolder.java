/*
 * Keeps the session id only in memory, replaced on each newSession. The device id is read once
 * from preferences, or created and stored there on first request. Both fields are volatile, and
 * only the device id path, which reads and then writes, is synchronized.
 */
package unnamed;

import android.content.Context;

import java.util.UUID;

/**
 * The ids that events carry (service 22): the current session's id and a device id kept in the
 * SDK's preferences across runs.
 */
public class SessionIdHolder {
    public static final String DEVICE_ID_KEY = "deviceId";

    public volatile String sessionId;
    public volatile String deviceId;

    /** Starts a new session: a fresh session id becomes current. */
    public void newSession() {
        generateSessionId();
    }

    /** The current session id; null before the first session. */
    public String getSessionId() {
        return sessionId;
    }

    /** The current session id, or null when none was made yet. */
    public String findSessionId() {
        return sessionId;
    }

    /** Makes a fresh session id the current one and returns it. */
    public String generateSessionId() {
        sessionId = UUID.randomUUID().toString();
        return sessionId;
    }

    /** The device id, made once and kept in the SDK's preferences. */
    public synchronized String getDeviceId(Context context) {
        // The cached copy spares later calls a preference read.
        if (deviceId == null) {
            PreferenceReader prefs = new PreferenceReader(context);
            deviceId = prefs.getString(DEVICE_ID_KEY);
            // On first run nothing is stored, so a random UUID is made and saved under
            // DEVICE_ID_KEY, and later runs read back the same id.
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
                prefs.putString(DEVICE_ID_KEY, deviceId);
            }
        }
        return deviceId;
    }
}
