/*
 * Holds only string constants, and no lookup happens here. The private constructor keeps the class
 * from being instantiated.
 */
package unnamed;

/**
 * Names of the framework's hidden classes and members that the window lookup reads.
 */
public final class ReflectionNames {
    public static final String WINDOW_MANAGER_GLOBAL_CLASS = "android.view.WindowManagerGlobal";
    public static final String GET_INSTANCE_METHOD = "getInstance";
    public static final String WINDOW_DECOR_CLASS = "com.android.internal.policy.DecorView";
    public static final String WINDOW_DECOR_FIELD = "mWindow";
    public static final String INNER_WINDOW_CLASS = "com.android.internal.policy.PhoneWindow$DecorView";

    private ReflectionNames() {
    }
}
