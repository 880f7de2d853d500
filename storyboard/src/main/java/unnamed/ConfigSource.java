/*
 * Recomputes the enabled feature set on every configuration and publishes it by swapping a
 * volatile reference, so readers see either the old set or the new one whole. The constructor runs
 * the empty configuration through the same rule, so every feature starts on only by sampling.
 */
package unnamed;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

/**
 * Tells which capture features are on. Each configuration decides them anew: a feature that it
 * names is on unless its value is false; one that it does not name is on in the feature's sample
 * percentage of draws.
 */
public class ConfigSource implements ActivityLifecycleListener {
    public volatile Set<Feature2> enabled;

    public ConfigSource() {
        onConfig(ConfigProvider.emptyConfig());
    }

    public boolean isEnabled(Feature2 feature) {
        return enabled.contains(feature);
    }

    @Override
    public Collection getConfigTypes() {
        return RemoteConfig2.DEFAULT_KEYS;
    }

    @Override
    public void onConfig(RemoteConfig2 config) {
        Set<Feature2> features = EnumSet.noneOf(Feature2.class);
        for (Feature2 feature : Feature2.all()) {
            Object value = config.get(feature.name());
            // Any non-null value other than Boolean.FALSE turns the feature on, including the
            // string "false"; a missing key draws a new random ratio for each feature on each
            // configuration.
            if (value == null ? RemoteConfig.randomRatio() <= feature.samplePercent : !Boolean.FALSE.equals(value)) {
                features.add(feature);
            }
        }
        enabled = features;
    }
}
