/*
 * Keeps the set of Lottie feature flags that are switched on, and refuses to enable a flag whose
 * minimum SDK is above the device's SDK level.
 */
package unnamed;

import android.os.Build;

import com.airbnb.lottie.LottieFeatureFlag;
import com.airbnb.lottie.utils.Logger;

import java.util.HashSet;

public class FeatureRegistry {

    public final HashSet<LottieFeatureFlag> enabledFeatures = new HashSet<>();

    public boolean setFeatureEnabled(LottieFeatureFlag feature, boolean enabled) {
        if (enabled) {
            // On a device that is too old, the flag is only logged and left off.
            if (Build.VERSION.SDK_INT < feature.minRequiredSdkVersion) {
                String message = String.format("%s is not supported pre SDK %d",
                        feature.name(), feature.minRequiredSdkVersion);
                Logger.warning(message);
                return false;
            }

            // Returns true only when the set changed, so enabling a flag that is already on, or
            // disabling one that is absent, returns false.
            return enabledFeatures.add(feature);
        } else {
            return enabledFeatures.remove(feature);
        }
    }

    public boolean isFeatureEnabled(LottieFeatureFlag feature) {
        return enabledFeatures.contains(feature);
    }
}
