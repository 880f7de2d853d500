/*
 * Receives background and foreground changes from ActivityContext, with one call per actual
 * change.
 */
package unnamed;

/**
 * Told by ActivityContext when the app goes to the background and comes back.
 */
public interface ActivityEventCallback {
    void onBackground();

    void onForeground();
}
