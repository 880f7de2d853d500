/*
 * Extends the feature-flag source with one more boolean, isFlagFive.
 */
package unnamed;

/**
 * The four flags of FeatureFlagSource and a fifth.
 */
public interface FlagReader extends FeatureFlagSource {
    boolean isFlagFive();
}
