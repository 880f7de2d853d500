/*
 * Turns raw JSON configuration text, or the copy kept in preferences, into a RemoteConfig2
 * wrapper, and converts single config values into typed results such as masking modes, mask
 * strategies, input type names and gesture type sets. Lookups go through the ScreenInfo tables,
 * and an empty or unknown key logs a warning and falls back to a default instead of throwing.
 * loadFromStorage reads the stored string, hands it to parseConfig, and returns an empty config
 * when nothing is stored. The one shared INSTANCE is also passed into every wrapper that
 * parseConfig builds.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONException;

public class ConfigManager {
    public static final Logger logger = LoggerFactory.getLogger(ConfigManager.class);
    /**
     * Created eagerly at class load; parseConfig hands this same object to each ConfigWrapper it
     * builds.
     */
    public static final ConfigManager INSTANCE = new ConfigManager();

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    /**
     * Only a Boolean TRUE counts, so the string "true" or a null value gives false.
     */
    public boolean isTrue(Object value) {
        return Boolean.TRUE.equals(value);
    }

    /**
     * Only a boxed Double is accepted, so an Integer 3 returns defaultValue rather than 3.0.
     */
    public double asDouble(Object value, double defaultValue) {
        return value instanceof Double ? (Double) value : defaultValue;
    }

    @NonNull
    public RemoteConfig2 parseConfig(@NonNull String rawConfig) throws JSONException {
        Map<String, Object> values = JsonUtils.parseJson(rawConfig);
        // The parsed map is normalized in place before it is wrapped; malformed text fails earlier
        // with JSONException.
        JsonUtils.normalize(values);
        return new ConfigWrapper(values, 1, getInstance());
    }

    public String getTypeName(int inputType) {
        Map<Integer, String> names = ScreenInfo.TYPE_NAMES;
        // An input type missing from the table is reported as "input".
        return names.containsKey(inputType) ? names.get(inputType) : "input";
    }

    public Integer readMaskingMode(@NonNull RemoteConfig2 config, Integer defaultValue) {
        Object value = config.get("mode");
        logger.log('d', "DefaultMaskingMode = %s", value);
        // String.valueOf turns a missing mode into the non-empty text "null", which skips the
        // empty check and usually falls back to defaultValue through the failed lookup.
        return getMaskingMode(String.valueOf(value), defaultValue);
    }

    public Integer getMaskingMode(String type, @NonNull Integer defaultValue) {
        if (TextUtils.isEmpty(type)) {
            logger.log('w', "Failed to getMaskingMode with empty value");
            return defaultValue;
        }
        Integer maskingMode = ScreenInfo.MASKING_MODES.get(type);
        if (maskingMode == null) {
            logger.log('w', "Failed to getMaskingMode with %s value", type);
            return defaultValue;
        }
        return maskingMode;
    }

    public boolean isStringCollection(Object value) {
        // Only the first element is checked, so an empty collection gives false and a collection
        // whose first element is a String passes whatever follows it.
        return (value instanceof Collection && !((Collection<?>) value).isEmpty() && ((Collection<?>) value).iterator().next() instanceof String);
    }

    public Set<GestureType> asStringSet(Object value) {
        // Gives null, not an empty set, when the value is not a non-empty String collection.
        return isStringCollection(value) ? mapToTypeSet((Collection<String>) value) : null;
    }

    @NonNull
    public Set<GestureType> mapToTypeSet(Collection<String> strings) {
        if (strings != null)
            return strings.stream().map(e -> EnumHelper.fromName(GestureType.class, e)).filter(Objects::nonNull).collect(Collectors.toSet());
        return Collections.emptySet();
    }

    public int getMaskStrategy(String type) {
        if (TextUtils.isEmpty(type)) {
            logger.log('w', "Failed to getMaskStrategy with empty value");
            return 0;
        }
        Integer strategy = ScreenInfo.MASK_STRATEGIES.get(type);
        if (strategy == null) {
            logger.log('w', "Failed to getMaskStrategy with %s value", type);
            return 0;
        }
        return strategy;
    }

    @NonNull
    public RemoteConfig2 loadFromStorage() {
        try {
            Context context = AppContextHolder.getAppContext();
            //noinspection ConstantConditions
            if (context.getApplicationContext() != null) {
                context = context.getApplicationContext();
            }
            logger.log('i', "Creating user configuration from storage");
            String rawCfg = new PreferenceReader(context).getString("clarisite_configuration", null);
            if (!TextUtils.isEmpty(rawCfg)) {
                return parseConfig(rawCfg);
            }
            logger.log('w', "No Configuration on preference storage");
        } catch (Exception ex) {
            logger.log('w', "Context not found");
            throw new ConfigLoadException("Load configuration from storage - Context not found");
        }
        // Reached only when the stored string is null or empty.
        return ConfigProvider.emptyConfig();
    }
}
