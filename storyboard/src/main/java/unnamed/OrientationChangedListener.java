/*
 * Single callback that receives the reporting OrientationMonitor together with the new orientation
 * value.
 */
package unnamed;

/**
 * Hears that the screen orientation changed (Configuration.ORIENTATION_PORTRAIT or _LANDSCAPE).
 */
public interface OrientationChangedListener {
    void onOrientationChanged(OrientationMonitor monitor, int orientation);
}
