package unnamed;

import android.os.Build;

import java.util.HashSet;

public class FeatureRegistry {

    public final HashSet<Feature> enabledFeatures = new HashSet<>();

    public boolean setFeatureEnabled(Feature feature, boolean enabled) {
        if (enabled) {
            // Enabling below the feature's minimum SDK is refused and logged. The return value is
            // true only when the set actually changed.
            if (Build.VERSION.SDK_INT < feature.minSdkVersion) {
                String message = String.format("%s is not supported pre SDK %d",
                        feature.name(), feature.minSdkVersion);
                Log2.info(message);
                return false;
            }

            return enabledFeatures.add(feature);
        } else {
            return enabledFeatures.remove(feature);
        }
    }

    public boolean isFeatureEnabled(Feature feature) {
        return enabledFeatures.contains(feature);
    }
}
