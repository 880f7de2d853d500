/*
 * Declares read access to four boolean feature flags, one method per flag.
 */
package unnamed;

public interface FeatureFlagSource {
    boolean isFlagOne();
    boolean isFlagTwo();
    boolean isFlagThree();
    boolean isFlagFour();
}
