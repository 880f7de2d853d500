package unnamed;

/**
 * The SDK's React Native plug-in class, which the module registers with its session
 * configuration from React Native 0.71 on (SessionConfig.plugins).
 */
public class ReactIntegration {
    /** The lowest React Native 0.x minor version it supports; not final, so reading it loads the class. */
    public static int MIN_SDK_VERSION_MINOR = 71;
}
