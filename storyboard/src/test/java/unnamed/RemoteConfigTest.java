/*
 * Exercises the remote configuration path under Robolectric. A JSON document given to reloadConfig
 * is parsed, expanded with derived keys and handed to the listeners whose type list matches the
 * reload's type. toJsonString merges a local configuration with a remote document, and a static
 * helper stores a per-device monitoring decision in shared preferences. Each test builds its own
 * RemoteConfig, so the only shared setup is the application context put into AppContextHolder
 * before every test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    /**
     * Gathers every RemoteConfig2 a collector listener is given; JUnit creates a new test instance
     * per method, so the list starts empty in each test.
     */
    private final List<RemoteConfig2> received = new ArrayList<>();

    @Before
    public void setUp() {
        // Installs the Robolectric application as the shared context before any config object in
        // the test is built.
        AppContextHolder.setAppContext(RuntimeEnvironment.getApplication());
    }

    /** A fetched document is parsed, its derived keys are set, and it reaches matching listeners only. */
    @Test
    public void reloadDerivesKeysAndNotifiesMatchingListeners() throws Exception {
        RemoteConfig remoteConfig = new RemoteConfig();
        // The reload below passes type 0, and exactly one config arrives, so the listener
        // registered with the list holding 1 is passed over.
        remoteConfig.addListener(TestDoubles.collector(RemoteConfig2.DEFAULT_KEYS, received));
        remoteConfig.addListener(TestDoubles.collector(Collections.singletonList(1), received));

        // The document has ratios 100 and 0, a white-listed screen name with a capital and a
        // trailing space, a sensitive view with a parent screen, and raw-capture headers; true
        // means it was accepted.
        assertTrue(remoteConfig.reloadConfig("{\"monitorSessionRatio\":100,\"takeSnapshotRatio\":0,"
                + "\"whiteListScreens\":[\"Cart \"],\"sensitiveData\":{\"android\":{\"views\":[{\"id\":\"card\",\"parent\":\"Checkout\"}]}},"
                + "\"rawCapture\":{\"headersToMask\":[\"Authorization\"]}}", 0));

        assertEquals(1, received.size());
        RemoteConfig2 config = received.get(0);
        assertEquals(0, config.getType());
        // Ratio 100 becomes monitorSession true and ratio 0 becomes takeSnapshot false.
        assertEquals(true, config.get("monitorSession"));
        assertEquals(false, config.get("takeSnapshot"));
        // Derived screens: index 0 comes from the white list, trimmed and lower-cased to cart with
        // mode input; index 1 is a defaultScreen entry; index 2 is the view's parent lower-cased
        // to checkout, holding the view without its parent key as mask_views.
        List<Map> screens = (List<Map>) config.getSection("sensitiveData").getSection("android").getCollection("screens", null);
        assertEquals("cart", screens.get(0).get("name"));
        assertEquals("input", screens.get(0).get("mode"));
        assertEquals("defaultScreen", screens.get(1).get("name"));
        assertEquals("checkout", screens.get(2).get("name"));
        assertEquals(Collections.singletonList(Collections.singletonMap("id", "card")), screens.get(2).get("mask_views"));
        // headersToMask moves from the top of rawCapture into a first masking rule whose urlRegex
        // is http, and is no longer found at the top level.
        Map masking = (Map) ((List) config.getSection("rawCapture").get("masking")).get(0);
        assertEquals("http", masking.get("urlRegex"));
        assertEquals(Collections.singletonList("Authorization"), masking.get("headersToMask"));
        assertFalse(config.getSection("rawCapture").hasKey("headersToMask"));
    }

    /** Local and remote masking merge to the higher mode; remote unmask_views are dropped; the rest of local fills in. */
    @Test
    public void mergesLocalAndRemoteMasking() throws Exception {
        RemoteConfig remoteConfig = new RemoteConfig();
        // Local has mode text, a Home screen with mode all, logLevel w and monitorSession false;
        // remote has mode input, a global unmask_views, home in lower case with mode none and its
        // own unmask_views, and an Other screen with mode sensitive.
        RemoteConfig2 local = ConfigManager.getInstance().parseConfig("{\"logLevel\":\"w\",\"monitorSession\":false,\"sensitiveData\":{\"android\":"
                + "{\"mode\":\"text\",\"screens\":[{\"name\":\"Home\",\"mode\":\"all\"}]}}}");
        String remote = "{\"monitorSession\":true,\"sensitiveData\":{\"android\":{\"mode\":\"input\",\"global\":{\"unmask_views\":[1]},"
                + "\"screens\":[{\"name\":\"home\",\"mode\":\"none\",\"unmask_views\":[2]},{\"name\":\"Other\",\"mode\":\"sensitive\"}]}}}";

        JSONObject merged = new JSONObject(remoteConfig.toJsonString(local, remote, true));

        JSONObject android = merged.getJSONObject("sensitiveData").getJSONObject("android");
        // Text from local beats input from remote, so text ranks higher.
        assertEquals("text", android.getString("mode"));
        assertFalse(android.getJSONObject("global").has("unmask_views"));
        // Local Home and remote home merge into one entry at index 0, which keeps all over none
        // and drops the remote unmask_views.
        assertEquals("all", android.getJSONArray("screens").getJSONObject(0).getString("mode"));
        assertFalse(android.getJSONArray("screens").getJSONObject(0).has("unmask_views"));
        // The remote-only Other screen, sent with mode sensitive, comes out with mode text.
        assertEquals("text", android.getJSONArray("screens").getJSONObject(1).getString("mode"));
        // Remote monitorSession true overrides local false, while logLevel, present only locally,
        // is kept.
        assertTrue(merged.getBoolean("monitorSession"));
        assertEquals("w", merged.getString("logLevel"));
        // With an empty local config the remote string comes back unchanged, character for
        // character.
        assertEquals(remote, remoteConfig.toJsonString(ConfigProvider.emptyConfig(), remote, true));
    }

    /** Without a monitor ratio the device ratio decides once and is kept; a bad ratio monitors nothing. */
    @Test
    public void deviceRatioIsPersistedAndBadRatioRejected() {
        SharedPreferences prefs = new PreferenceReader(RuntimeEnvironment.getApplication()).prefs;
        Boolean[] result = new Boolean[1];

        // Device ratio 100 and no monitor ratio: the callback gets true, and both the ratio and
        // the decision are written to preferences.
        RemoteConfig.updateDeviceMonitorSession(RuntimeEnvironment.getApplication(), 100, null, r -> result[0] = (Boolean) r);
        assertTrue(result[0]);
        assertEquals(100, prefs.getInt("deviceMonitorSessionRatio", -1));
        assertTrue(prefs.getBoolean("isDeviceMonitorSession", false));

        // A monitor ratio of 101 is rejected and the callback reports false.
        RemoteConfig.updateDeviceMonitorSession(RuntimeEnvironment.getApplication(), 100, 101, r -> result[0] = (Boolean) r);
        assertFalse(result[0]);
        // With no context and no ratios the callback still runs and reports true.
        RemoteConfig.updateDeviceMonitorSession(null, null, null, r -> result[0] = (Boolean) r);
        assertTrue(result[0]);
    }

    /** A null or unparsable document is refused and the previous configuration stays. */
    @Test
    public void rejectsBadDocuments() throws Exception {
        RemoteConfig remoteConfig = new RemoteConfig();
        // An accepted single-key document becomes the current configuration before the failing
        // calls.
        remoteConfig.reloadConfig("{\"a\":1}", 0);
        // The truncated document throws JSONException from reloadConfig and null throws
        // NullPointerException from setConfiguration; neither replaces the stored config, so key a
        // still reads 1.
        assertThrows(JSONException.class, () -> remoteConfig.reloadConfig("{", 0));
        assertThrows(NullPointerException.class, () -> remoteConfig.setConfiguration(null, 0));
        assertEquals(1, remoteConfig.getConfig().get("a"));
        assertNull(remoteConfig.getConfig().get("b"));
    }
}
