/*
 * Creates one Handler bound to the main looper at construction; the static getHandler returns that
 * same handler.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * Owns the handler on the main looper that the connections it manages post their work to.
 */
public final class MainLooperHelper {
    public final Handler handler = new Handler(Looper.getMainLooper());

    public static Handler getHandler(MainLooperHelper helper) {
        return helper.handler;
    }
}
