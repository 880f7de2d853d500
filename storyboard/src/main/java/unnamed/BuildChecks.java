/*
 * Holds a single static platform check that compares the device's SDK level against Android 10;
 * the class cannot be instantiated.
 */
package unnamed;

import android.os.Build;

/**
 * Platform checks.
 */
public final class BuildChecks {

    /** True from Android 10 (API 29) on, where notifications can be proxied. */
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    private BuildChecks() {
    }
}
