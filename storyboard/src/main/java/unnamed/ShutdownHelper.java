/*
 * Stops the SDK's ClarisiteService through an explicit intent for the given context. A
 * RuntimeException from stopService is logged as a warning and swallowed, so cleanUp never throws
 * it to its caller.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

/**
 * What the app-termination flow does when it can't be scheduled: the SDK's upload service in this
 * app is stopped, so nothing of the terminating agent keeps running.
 */
public final class ShutdownHelper {
    public static final Logger LOG = LoggerFactory.getLogger(ShutdownHelper.class);

    private ShutdownHelper() {
    }

    public static void cleanUp(Context context) {
        try {
            context.stopService(new Intent(context, ClarisiteService.class));
        } catch (RuntimeException e) {
            LOG.logException('w', "Could not stop the SDK's service", e);
        }
    }
}
