/*
 * Static factory only; the private constructor prevents instances.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Builds the permission checker of a context.
 */
public final class PermissionCheckers {
    private PermissionCheckers() {
    }

    /** A checker that asks the context whether this process holds the permission. */
    public static PermissionChecker forContext(final Context context) {
        // checkCallingOrSelfPermission also grants when the process calling in over IPC holds the
        // permission, not only this process.
        return permission -> context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
