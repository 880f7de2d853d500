/*
 * Holds the parsed remote configuration and pushes it to registered listeners. setConfiguration
 * parses a JSON string into the static raw map and wraps it at a level. reloadConfig then
 * normalizes that map, decides sampling flags, injects white-listed screens and mask views under
 * sensitiveData.android.screens, and migrates old header keys. It then notifies each listener
 * whose config types include the config's type. toJsonString merges a local config with a remote
 * JSON string, and mergeSensitiveData raises every remote screen's masking mode to the higher of
 * local and remote. The raw map and level are static, so every instance and buildConfig see the
 * latest values.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfig {

    public static final Logger log = LoggerFactory.getLogger(RemoteConfig.class);
    /**
     * Insertion-ordered, so listeners are notified in registration order; addListenerFirst moves
     * one to the front.
     */
    public final Set<ActivityLifecycleListener> listeners;
    public final ConfigManager modes;
    public RemoteConfig2 config;
    /**
     * Source for every sampling draw in this class.
     */
    public static final SecureRandom random = new SecureRandom();
    /**
     * Static and shared by all instances; setConfiguration replaces both, and buildConfig reads
     * them.
     */
    public static int configLevel;
    public static Map configMap = new HashMap();

    public RemoteConfig() {
        listeners = new LinkedHashSet<>();
        modes = ConfigManager.getInstance();
        // Starts from the empty configuration at level 1. If parsing its text fails, the empty
        // config object is used directly and the static raw map keeps its previous value.
        try {
            setConfiguration(ConfigProvider.emptyConfig().toString(), 1);
        }  catch (JSONException e) {
            log.log('e', "Failed to init with empty configuration");
            config = ConfigProvider.emptyConfig();
        }
    }

    /**
     * Decides monitorSession, stores it in the raw map and passes it to the callback. A
     * per-session ratio wins: with 30, the session is monitored when a draw from 1..100 is at most
     * 30. Otherwise a device ratio is remembered in preferences, so the device keeps its earlier
     * outcome unless the ratio moved in a direction that could change it. With neither ratio, or a
     * device ratio but no context, the session is monitored.
     */
    public static void updateDeviceMonitorSession(Context ctx, Integer deviceSessionRatio, Integer monitorSessionRatio, Consumer callback) {
        boolean monitorSession = false;

        if (monitorSessionRatio != null) {
            // An out-of-range ratio leaves monitorSession false and stores nothing.
            if (monitorSessionRatio <0 || monitorSessionRatio > 100) {
                log.log('w', "Invalid ratio value for session %d", monitorSessionRatio);
            } else {
                monitorSession = monitorSessionRatio >= randomRatio();
            }
        } else if (deviceSessionRatio !=null && ctx != null) {
            PreferenceReader preferenceReader = new PreferenceReader(ctx);
            // On first use these defaults send any valid ratio into the second branch. Example: a
            // ratio of 30 draws from 1..101 and is monitored for draws up to 31.
            final int prevDeviceSessionRatio = preferenceReader.prefs.getInt("deviceMonitorSessionRatio", -1);
            final boolean prevDeviceMonitorSession = preferenceReader.prefs.getBoolean("isDeviceMonitorSession", false);

            if (deviceSessionRatio < 0 || deviceSessionRatio > 100) {
                log.log('w', "Invalid device monitor ratio value for session %d", deviceSessionRatio);
            } else {
                // Lowered from a monitored state: 80 down to 20 gives a difference of 60, kept
                // when a draw from 1..80 exceeds 60, 20 chances in 80. Raised from an unmonitored
                // state: 20 up to 50 joins when a draw from 1..80 is at most 30.
                if (prevDeviceMonitorSession && (prevDeviceSessionRatio > deviceSessionRatio)) {
                    //condition to check deviation from prevDeviceSessionRatio
                    monitorSession = ((prevDeviceSessionRatio - deviceSessionRatio) < random.nextInt(prevDeviceSessionRatio) + 1);
                }
                else if (!prevDeviceMonitorSession && prevDeviceSessionRatio < deviceSessionRatio) {
                    //condition to create new deviation from (100-prevDeviceSessionRatio)
                    monitorSession = ((deviceSessionRatio - prevDeviceSessionRatio) >= random.nextInt(100 - prevDeviceSessionRatio) + 1);
                }
                else {
                    // An unchanged ratio, or a change that cannot flip the earlier outcome, keeps
                    // it.
                    monitorSession = prevDeviceMonitorSession;
                }
                // The new ratio and outcome are both saved, so the next call compares against this
                // one.
                preferenceReader.prefs.edit().putInt("deviceMonitorSessionRatio", deviceSessionRatio).apply();
                preferenceReader.prefs.edit().putBoolean("isDeviceMonitorSession", monitorSession).apply();

            }
        } else {
            monitorSession = true;
        }

        // Stored as a Boolean in the static raw map, where buildConfig and the current config
        // wrapper can read it.
        configMap.put("monitorSession", monitorSession);
        if (callback != null) callback.accept(monitorSession);
    }

    public static RemoteConfig2 buildConfig() {
        return new ConfigWrapper(configMap, configLevel, ConfigManager.getInstance());
    }

    /**
     * Uniform over 1..100, so a ratio r succeeds with chance r/100; 0 never succeeds and 100
     * always does.
     */
    public static int randomRatio() {
        return random.nextInt(100) + 1;
    }

    @SuppressWarnings("unchecked")
    public final RemoteConfig2 mergeSensitiveData(RemoteConfig2 localConfig, RemoteConfig2 remoteConfig) {

        RemoteConfig2 localWraps = localConfig.getSection("sensitiveData").getSection("android");
        RemoteConfig2 remoteWraps = remoteConfig.getSection("sensitiveData").getSection("android");

        int globalMode = Math.max(modes.readMaskingMode(localWraps, 2), modes.readMaskingMode(remoteWraps, 2));

        remoteWraps.asMap().put("mode", modes.getTypeName(globalMode));
        remoteWraps.getSection("global").asMap().remove("unmask_views");

        final Collection<Map> localScreens = (Collection<Map>) localWraps.getCollection("screens", Collections.emptyList());
        Map<String, Map<String, Integer>> namedScreens = new HashMap<>();

        for (Map screen : localScreens) {
            // Names are normalized on both sides so local and remote screens with differing
            // spellings still pair up.
            String name = ScreenNames.normalize(String.valueOf(screen.get("name")));
            String strMode = String.valueOf(screen.get("mode"));
            int maskingMode = modes.getMaskingMode(strMode, globalMode);
            Map<String, Integer> screenConfig = new HashMap<>();
            screenConfig.put("mode", maskingMode);
            namedScreens.put(name, screenConfig);
        }

        final Collection<Map> remoteScreens = (Collection<Map>) remoteWraps.getCollection("screens", Collections.emptyList());

        for (Map screen : remoteScreens) {
            screen.remove("unmask_views");
            String name = ScreenNames.normalize(String.valueOf(screen.get("name")));
            String strMode = String.valueOf(screen.get("mode"));
            int maskingMode = modes.getMaskingMode(strMode, globalMode);
            if (namedScreens.containsKey(name)) {
                int onLocalRemoteMode = namedScreens.get(name).get("mode");
                maskingMode = Math.max(onLocalRemoteMode, maskingMode);
            } else {
                maskingMode = Math.max(globalMode, maskingMode);
            }
            screen.put("mode", modes.getTypeName(maskingMode));
        }

        return remoteConfig;
    }

    /**
     * An empty local config returns the remote string unchanged. With remote text and
     * sensitiveDataMerge, remote is adjusted by mergeSensitiveData and then merged with local.
     * Otherwise local is merged with the parsed remote, or with null when the remote text is
     * empty. Remote text is wrapped at level 2.
     */
    public String toJsonString(RemoteConfig2 localConfig, String remoteConfig, boolean sensitiveDataMerge) throws JSONException {
        if (localConfig.isEmpty())
            return remoteConfig;
        RemoteConfig2 update = null;
        if (!TextUtils.isEmpty(remoteConfig)) {
            update = new ConfigWrapper(JsonUtils.parseJson(remoteConfig), 2, ConfigManager.getInstance());
            if (sensitiveDataMerge) {
                update = mergeSensitiveData(localConfig, update).merge(localConfig);
                return new JSONObject(update.asMap()).toString();
            }
        }
        update = localConfig.merge(update);
        return new JSONObject(update.asMap()).toString();
    }


    /**
     * Each white-listed name becomes a screen with mode input, then one defaultScreen entry with
     * integer mode 5 is appended; a null or empty list adds nothing.
     */
    public final void addWhiteListScreens(Collection<String> whiteListScreens, Collection<Map<String, Object>> screens) {
        if (whiteListScreens == null || whiteListScreens.isEmpty()) return;
        for (String name : whiteListScreens) {
            name = ScreenNames.normalize(name);
            Map<String, Object> config = new HashMap<>();
            config.put("name", name);
            config.put("mode", "input");
            screens.add(config);
        }
        // default entry for all screens not in the white list
        Map<String, Object> defaultScreen = new HashMap<>();
        defaultScreen.put("name", "defaultScreen");
        defaultScreen.put("mode", 5);
        screens.add(defaultScreen);
    }


    public void addListener(ActivityLifecycleListener listener) {
        if (listener != null) listeners.add(listener);
    }

    /**
     * Iterates over a copy so listeners can add or remove themselves inside onConfig. A
     * ClassCastException stops delivery and returns false, so later listeners miss this config;
     * any other Throwable is logged and the loop continues.
     */
    public synchronized boolean notifyListeners(RemoteConfig2 config) {
        final int configType = config.getType();
        for (ActivityLifecycleListener listener : new LinkedHashSet<>(listeners)) {
            if (listener.getConfigTypes().contains(configType)) {
                try {
                    listener.onConfig(config);
                } catch (ClassCastException e) {
                    log.log('s', "Configuration loading error on %s with exception %s", listener, e);
                    return false;
                } catch (Throwable t) {
                    log.logException('e', "exception when calling onConfig for listener %s", t, listener);
                }
            }
        }
        return true;
    }

    /**
     * setConfiguration must run first, since it replaces the static raw map that normalize and
     * prepareConfiguration then edit in place; listeners receive the config wrapper built from
     * that map.
     */
    public boolean reloadConfig(String configString, int level) throws JSONException {
        setConfiguration(configString, level);
        JsonUtils.normalize(configMap);
        prepareConfiguration(configMap);
        return notifyListeners(config);
    }

    public RemoteConfig2 getConfig() {
        return config;
    }

    /**
     * Creates any missing level of sensitiveData.android.screens and returns the collection held
     * in the raw map, so additions land in the configuration itself.
     */
    public final Collection getOrCreateScreens(Map rawConfiguration) {
        if (!rawConfiguration.containsKey("sensitiveData")) {
            rawConfiguration.put("sensitiveData", new HashMap());
        }
        Map sensitiveData = (Map) rawConfiguration.get("sensitiveData");
        if (!sensitiveData.containsKey("android")) {
            sensitiveData.put("android", new HashMap());
        }
        Map android = (Map) sensitiveData.get("android");
        if (!android.containsKey("screens")) {
            android.put("screens", new ArrayList());
        }
        return (Collection) android.get("screens");
    }

    /**
     * A null string is logged and throws NullPointerException. A parse error throws JSONException
     * before any assignment, so the previous map, level and config stay in place.
     */
    public void setConfiguration(String configString, int level) throws JSONException {
        if (configString == null) {
            log.log('e', "Configuration string can't be null!");
            throw new NullPointerException("Configuration can't be null!");
        }
        configMap = JsonUtils.parseJson(configString);
        configLevel = level;
        this.config = new ConfigWrapper(configMap, level, ConfigManager.getInstance());
    }

    @SuppressWarnings("unchecked")
    public final void addMaskViews(Collection<Map<String, String>> views, Collection<Map<String, Object>> screens) {
        for (Map<String, String> map : views) {
            String viewId = map.get("id");
            String screen = map.get("parent");
            if (TextUtils.isEmpty(viewId) || TextUtils.isEmpty(screen)) continue;
            screen = ScreenNames.normalize(screen);
            Map<String, Object> screenMap = null;
            for (Map<String, Object> s : screens) {
                if (screen.equalsIgnoreCase(String.valueOf(s.get("name")))) {
                    screenMap = s;
                    break;
                }
            }

            if (screenMap == null) {
                screenMap = new HashMap<>();
                screens.add(screenMap);
                screenMap.put("name", screen);
            }

            if (!screenMap.containsKey("mask_views")) {
                screenMap.put("mask_views", new ArrayList<>());
            }
            ((ArrayList<Map<String, String>>) screenMap.get("mask_views")).add(Collections.singletonMap("id", viewId));
        }
    }


    /**
     * Rebuilds the ordered set with this listener first; a listener already registered moves to
     * the front rather than appearing twice.
     */
    public void addListenerFirst(ActivityLifecycleListener listener) {
        if (listener != null) {
            Set<ActivityLifecycleListener> listeners = new LinkedHashSet<>(this.listeners);
            this.listeners.clear();
            this.listeners.add(listener);
            this.listeners.addAll(listeners);
        }
    }

    @SuppressWarnings("unchecked")
    public final Collection<Map<String, String>> getViews(Map rawConfiguration) {
        Map sensitiveData = (Map) rawConfiguration.get("sensitiveData");
        if (sensitiveData == null) return null;
        Map android = (Map) sensitiveData.get("android");
        if (android == null) return null;
        return (Collection<Map<String, String>>) android.get("views");
    }

    public void removeListener(ActivityLifecycleListener listener) {
        listeners.remove(listener);
    }

    /**
     * Read-only view of the map current at call time; a later setConfiguration swaps in a new map,
     * so this view keeps showing the old one.
     */
    public Map getRawConfiguration() {
        return Collections.unmodifiableMap(configMap);
    }

    @SuppressWarnings("unchecked")
    public final void prepareConfiguration(Map rawConfiguration) {
        try {
            // Any failure here, such as a ratio that is not an Integer, is caught and logged so
            // the rest of preparation still runs.
            updateDeviceMonitorSession(AppContextHolder.getAppContext(), (Integer) rawConfiguration.get("deviceMonitorSessionRatio"),(Integer) rawConfiguration.get("monitorSessionRatio"), null);
        } catch (Exception e) {
            log.log('e', "this crash shouldn't happen.. rawConfiguration=%s", rawConfiguration);
        }

        if (rawConfiguration.containsKey("takeSnapshotRatio")) {
            // takeSnapshot becomes true when the ratio is at least a draw from 1..100; 25 succeeds
            // about one time in four.
            rawConfiguration.put("takeSnapshot", (Integer)rawConfiguration.get("takeSnapshotRatio") >= randomRatio());
        }
        if (rawConfiguration.containsKey("whiteListScreens")) {
            Collection<String> screens = (Collection<String>) rawConfiguration.get("whiteListScreens");
            if (screens != null && !screens.isEmpty()) {
                addWhiteListScreens(screens, getOrCreateScreens(rawConfiguration));
            }
        }
        // Mask views are added after white-listed screens, so a view whose parent is white-listed
        // joins that screen's existing entry.
        Collection<Map<String, String>> views = getViews(rawConfiguration);
        if (views != null && !views.isEmpty()) {
            addMaskViews(views, getOrCreateScreens(rawConfiguration));
        }
        log.log('d', "rawConfiguration=%s", rawConfiguration);

        // ----------------------------------------------------------------------
        // Migration of old top-level header keys into 'masking'
        // ----------------------------------------------------------------------
        Object rawCaptureObj = rawConfiguration.get("rawCapture");
        if (!(rawCaptureObj instanceof Map)) {
            // no rawCapture => nothing to migrate
            log.log('d', "No 'rawCapture' map => skip old-keys migration");
            return;
        }
        Map rawCapture = (Map) rawCaptureObj;

        Object oldHeadersToExclude = rawCapture.get("headersToExclude");
        Object oldHeadersToMask = rawCapture.get("headersToMask");

        // Only non-empty collections count; when neither key holds one, both keys are left as they
        // are.
        boolean hasOldExclude = (oldHeadersToExclude instanceof Collection)
                && !((Collection) oldHeadersToExclude).isEmpty();
        boolean hasOldMask = (oldHeadersToMask instanceof Collection)
                && !((Collection) oldHeadersToMask).isEmpty();

        if (!hasOldExclude && !hasOldMask) {
            log.log('d', "No top-level 'headersToExclude'/'headersToMask' => skipping migration");
            return;
        }

        Object maskingObj = rawCapture.get("masking");
        ArrayList<Map> maskingList;
        // An existing ArrayList is extended in place; another collection type is copied into a new
        // list that replaces it under masking.
        if (maskingObj instanceof ArrayList) {
            maskingList = (ArrayList<Map>) maskingObj;
        } else if (maskingObj instanceof Collection) {
            maskingList = new ArrayList<>((Collection) maskingObj);
        } else {
            maskingList = new ArrayList<>();
        }

        Map<String, Object> newMaskingEntry = new HashMap<>();
        newMaskingEntry.put("urlRegex", "http"); // match all http(s)
        if (hasOldExclude) {
            newMaskingEntry.put("headersToExclude", oldHeadersToExclude);
        }
        if (hasOldMask) {
            newMaskingEntry.put("headersToMask", oldHeadersToMask);
        }

        // The migrated entry goes after any existing masking entries.
        maskingList.add(newMaskingEntry);
        rawCapture.put("masking", maskingList);

        // Both old keys are removed once either was migrated, including one that held an empty or
        // non-collection value.
        rawCapture.remove("headersToExclude");
        rawCapture.remove("headersToMask");
        log.log('i', "Moved old 'headersToExclude'/'headersToMask' into 'masking' with urlRegex='http'");
    }

}
