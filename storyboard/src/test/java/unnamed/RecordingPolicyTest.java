/*
 * Tests how RecordingPolicy reads recordAndUploadPolicy from a config and gates recording and
 * upload on the current connection. `on` builds an Event2 stub that reports a fixed connection
 * state, and `policy` feeds the policy name through ConfigWrapper. The tests assert the numeric
 * policy value and the two checks, allowsUpload and isAllowedOnCurrentNetwork, for each name and
 * network.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Collections;
import java.util.Map;

public class RecordingPolicyTest {

    /** A session handle on a fixed connection. */
    private static Event2 on(ConnectivityUtils.ConnectionState state) {
        // Only getConnectionType reports the given state. The other methods return fixed values or
        // do nothing.
        return new Event2() {
            @Override
            public Map getDeviceProperties() {
                return Collections.emptyMap();
            }

            @Override
            public ConnectivityUtils.ConnectionState getConnectionType() {
                return state;
            }

            @Override
            public void setTakeSnapshot(boolean takeSnapshot) {
            }

            @Override
            public void setActive(boolean active) {
            }

            @Override
            public boolean isActive() {
                return false;
            }

            @Override
            public int getPainterConfig() {
                return 1;
            }

            @Override
            public void setRequestState(RequestState requestState) {
            }

            @Override
            public org.json.JSONObject build() {
                return null;
            }
        };
    }

    private static RecordingPolicy policy(String name, ConnectivityUtils.ConnectionState state) throws Exception {
        RecordingPolicy policy = new RecordingPolicy(on(state));
        // A null name gives an empty config with no policy key.
        String json = name == null ? "{}" : "{\"recordAndUploadPolicy\":\"" + name + "\"}";
        policy.onConfig(new ConfigWrapper(JsonUtils.parseJson(json), 0, ConfigManager.getInstance()));
        return policy;
    }

    /** WiFi blocks both off WiFi; RecordAllUploadWiFi blocks only the upload gate (allowsUpload). */
    @Test
    public void wifiPoliciesBlockOffWifi() throws Exception {
        // On mobile the WiFi policy blocks both checks; on WiFi it allows upload.
        RecordingPolicy wifi = policy("WiFi", ConnectivityUtils.ConnectionState.Mobile);
        assertFalse(wifi.allowsUpload());
        assertFalse(wifi.isAllowedOnCurrentNetwork());
        assertTrue(policy("WiFi", ConnectivityUtils.ConnectionState.Wifi).allowsUpload());

        RecordingPolicy uploadOnWifi = policy("RecordAllUploadWiFi", ConnectivityUtils.ConnectionState.Mobile);
        // RecordAllUploadWiFi is stored as 2. On mobile it blocks upload but still allows the
        // current network.
        assertEquals(Integer.valueOf(2), uploadOnWifi.policy);
        assertFalse(uploadOnWifi.allowsUpload());
        assertTrue(uploadOnWifi.isAllowedOnCurrentNetwork());
    }

    /** A missing or unknown policy name restricts nothing. */
    @Test
    public void unknownOrMissingPolicyAllowsAll() throws Exception {
        // No policy key, a name with no meaning here, and All all give policy 0. NotConnected is
        // used so that a pass here shows nothing is restricted.
        for (String name : new String[]{null, "Bluetooth", "All"}) {
            RecordingPolicy policy = policy(name, ConnectivityUtils.ConnectionState.NotConnected);
            assertEquals(Integer.valueOf(0), policy.policy);
            assertTrue(policy.allowsUpload());
            assertTrue(policy.isAllowedOnCurrentNetwork());
        }
    }
}
