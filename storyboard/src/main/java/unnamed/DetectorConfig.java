/*
 * Plain mutable settings for one detector, compared by value.
 */
package unnamed;

import java.util.Objects;

/** The settings of one struggle detector: on/off, the time window, the count and the tolerance. */
public class DetectorConfig {
    public boolean enabled;
    /** How far back (ms) from the newest sample the samples count. */
    public long windowMs;
    /** How many samples within the window make a struggle. */
    public int minCount;
    /** How much (percent of its size, per side) the newest sample's bounds grow to hold the others. */
    public int tolerancePercent;

    /**
     * Example: (true, 1000, 3, 10) turns on a detector that fires on 3 samples within 1000 ms,
     * with the bounds widened by 10% per side, so 20 px per side on a 200 px wide sample.
     */
    public DetectorConfig(boolean enabled, long windowMs, int minCount, int tolerancePercent) {
        this.enabled = enabled;
        this.windowMs = windowMs;
        this.minCount = minCount;
        this.tolerancePercent = tolerancePercent;
    }

    @Override
    public boolean equals(Object other) {
        // Any DetectorConfig, including a subclass, can compare equal, and all four fields must
        // match.
        if (!(other instanceof DetectorConfig)) {
            return false;
        }
        DetectorConfig config = (DetectorConfig) other;
        return enabled == config.enabled && windowMs == config.windowMs && minCount == config.minCount && tolerancePercent == config.tolerancePercent;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal configs share a hash, as
        // HashMap and HashSet require.
        return Objects.hash(enabled, windowMs, minCount, tolerancePercent);
    }
}
