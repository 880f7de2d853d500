/*
 * Lists the kinds of recorded user actions, with static tests for taps and touch gestures.
 */
package unnamed;

/**
 * The kind of a user action.
 */
public enum GestureType {
    Tap,
    LongPress,
    Swipe,
    Scroll,
    ZoomIn,
    ZoomOut,
    Tilt,
    Back,
    Background,
    Activity,
    View,
    SetText,
    Alert,
    PageUnload,
    UnHandledException,
    NonNative;

    public static boolean isTap(GestureType type) {
        return type == Tap;
    }

    /** Whether the action is a touch on the screen. */
    public static boolean isTouchGesture(GestureType type) {
        // Only the first six constants count; Tilt, Back and the non-touch kinds do not.
        return type == Tap || type == LongPress || type == Swipe || type == Scroll || type == ZoomIn || type == ZoomOut;
    }
}
