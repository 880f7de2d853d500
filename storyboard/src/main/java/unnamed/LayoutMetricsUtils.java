/*
 * Static wrappers over React Native Fabric's LayoutMetricsConversions companion that turn an
 * Android measure spec into minimum and maximum sizes, and a min/max pair into a Yoga measure mode
 * and size.
 */
package unnamed;

import com.facebook.react.fabric.mounting.LayoutMetricsConversions;
import com.facebook.yoga.YogaMeasureMode;

public abstract class LayoutMetricsUtils {

    static {
        // Reads the companion once so that it is resolved when this class is loaded.
        LayoutMetricsConversions.Companion companion = LayoutMetricsConversions.Companion;
    }

    public static float getMaxSize(int measureSpec) {
        return LayoutMetricsConversions.Companion.getMaxSize(measureSpec);
    }

    public static float getMinSize(int measureSpec) {
        return LayoutMetricsConversions.Companion.getMinSize(measureSpec);
    }

    public static YogaMeasureMode getYogaMeasureMode(float minSize, float maxSize) {
        return LayoutMetricsConversions.Companion.getYogaMeasureMode(minSize, maxSize);
    }

    public static float getYogaSize(float minSize, float maxSize) {
        return LayoutMetricsConversions.Companion.getYogaSize(minSize, maxSize);
    }
}
