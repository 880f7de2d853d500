/*
 * Robolectric tests for the configuration lifecycle in BaseConfigManager, run through a Lifecycle
 * subclass. Its start loads the stored configuration, and its fetch callback applies the result.
 * Delivered configs reach the test through a RemoteConfig listener into configs, errors through a
 * config listener into errors, and saved configuration through the shared preference reader. setUp
 * resets the static initialized flag and seeds the plugin store with a local config, so each test
 * starts the lifecycle fresh.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BaseConfigManagerTest {

    /**
     * Shared with the manager: tests write the stored config here before start and read the saved
     * config afterwards.
     */
    private final PreferenceReader preferences = new PreferenceReader(RuntimeEnvironment.getApplication());
    /**
     * Backing map for the store returned for id 3. It holds localConfig and receives values
     * written by the manager, such as domRecordingEnabled.
     */
    private final Map<String, Object> plugin = new HashMap<>();
    private final RemoteConfig remoteConfig = new RemoteConfig();
    private final List<RemoteConfig2> configs = new ArrayList<>();
    private final List<Throwable> errors = new ArrayList<>();
    /**
     * Captures the parameters the fetcher was called with.
     */
    private Map fetchParams;

    /** The agent's configuration lifecycle: load what is stored, then fetch and apply. */
    private class Lifecycle extends BaseConfigManager {
        Lifecycle(ConfigFetcher fetcher, boolean offlineAllowed) {
            // Id 3 gets the plugin store and every other id gets settings with app id "app-1" and
            // session "session-1". The immediate scheduler runs tasks inline, so start() is
            // finished before the assertions run.
            super(remoteConfig, fetcher, RuntimeEnvironment.getApplication(), preferences, TestDoubles.immediateScheduler(), null,
                    id -> id == 3 ? TestDoubles.pluginStore(plugin) : TestDoubles.settings("app-1", "session-1"), offlineAllowed, true);
            addConfigListener(new ConfigListener() {
                @Override
                public Collection getConfigTypes() {
                    return RemoteConfig2.DEFAULT_KEYS;
                }

                @Override
                public void onConfig(RemoteConfig2 config) {
                }

                @Override
                public void onConfigError(Throwable error) {
                    errors.add(error);
                }
            });
        }

        @Override
        public boolean doStart() {
            loadConfiguration();
            return true;
        }

        @Override
        public void onConfigFetched(boolean success, String messageOrConfiguration) {
            // applyFetchResult declares JSONException, which this callback cannot throw, so it is
            // rethrown unchecked.
            try {
                applyFetchResult(success, messageOrConfiguration);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        AppContextHolder.setAppContext(RuntimeEnvironment.getApplication());
        // The flag is static, so without this reset only the first test's start() would succeed.
        BaseConfigManager.initialized.set(false);
        // The local config holds local=true and stored=0 and is merged into both the stored and
        // the fetched configs.
        plugin.put("localConfig", ConfigManager.getInstance().parseConfig("{\"local\":true,\"stored\":0}"));
        remoteConfig.addListener(TestDoubles.collector(RemoteConfig2.DEFAULT_KEYS, configs));
    }

    /** The stored config is merged with the local one, then the fetched one is applied and saved without its secrets. */
    @Test
    public void loadsStoredConfigThenAppliesAndSavesFetchedOne() throws Exception {
        // The stored config has stored=1 and takeSnapshot=false.
        preferences.putString("clarisite_configuration", "{\"stored\":1,\"takeSnapshot\":false}");
        // The fetcher answers synchronously with remote=2 plus four secret fields, and records its
        // parameters.
        BaseConfigManager manager = new Lifecycle((callback, params) -> {
            fetchParams = params;
            callback.onConfigFetched(true, "{\"remote\":2,\"key\":\"k\",\"challengeKey\":\"c\",\"encryptedKey\":\"e\",\"encryptionPublicKey\":\"p\"}");
        }, false);

        // A second start() returns false because the initialized flag is already set.
        assertTrue(manager.start());
        assertFalse(manager.start());

        // Two configs are delivered. The first, of type 1, is the stored config merged with the
        // local one, where the local stored=0 wins over the stored 1. The test also expects
        // domRecordingEnabled=false in the plugin store. The second, of type 0, is the fetched
        // config merged with local=true.
        assertEquals(2, configs.size());
        assertEquals(1, configs.get(0).getType());
        assertEquals(0, configs.get(0).get("stored"));
        assertEquals(false, configs.get(0).get("takeSnapshot"));
        assertEquals(false, plugin.get("domRecordingEnabled"));
        assertEquals("app-1", fetchParams.get("appId"));
        assertEquals(0, configs.get(1).getType());
        assertEquals(2, configs.get(1).get("remote"));
        assertEquals(true, configs.get(1).get("local"));
        // The saved JSON keeps remote=2 but none of the secret fields.
        JSONObject saved = new JSONObject(preferences.getString("clarisite_configuration"));
        assertEquals(2, saved.getInt("remote"));
        for (String secret : new String[] {"key", "challengeKey", "encryptedKey", "encryptionPublicKey"}) {
            assertFalse(secret, saved.has(secret));
        }
        assertTrue(errors.isEmpty());
    }

    /** An empty body fails; an unreachable network fails with the network error unless offline execution is allowed. */
    @Test
    public void reportsFetchFailures() throws Exception {
        // The fetchers are null because these tests only call applyFetchResult directly.
        BaseConfigManager offline = new Lifecycle(null, true);
        BaseConfigManager online = new Lifecycle(null, false);

        // A successful fetch with an empty body fails with "No application configuration".
        assertFalse(online.applyFetchResult(true, ""));
        // For the offline-allowed manager, the test expects this failure message to be reported as
        // an IllegalArgumentException saying "No application configuration".
        assertFalse(offline.applyFetchResult(false, "network is unreachable"));
        // For the online manager, the same network failure is reported as a ConnectException
        // carrying the message.
        assertFalse(online.applyFetchResult(false, "Network is unreachable"));

        assertEquals(3, errors.size());
        assertEquals("No application configuration", errors.get(0).getMessage());
        assertEquals(IllegalArgumentException.class, errors.get(1).getClass());
        assertEquals("No application configuration", errors.get(1).getMessage());
        assertEquals(ConnectException.class, errors.get(2).getClass());
        assertEquals("Network is unreachable", errors.get(2).getMessage());
        // No configuration is delivered on any of these failures.
        assertTrue(configs.isEmpty());
    }
}
