/*
 * Dispatches ConnectionManager's posted messages on the looper it was built with.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs ConnectionManager's posted work on its looper: message 1 is a StateTask, message 2 a RuntimeException, thrown
 * here.
 */
public final class ConnectionHandler extends Handler {
    public final ConnectionManager manager;

    public ConnectionHandler(ConnectionManager manager, Looper looper) {
        super(looper);
        this.manager = manager;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            ((StateTask) msg.obj).execute(manager);
        } else if (msg.what == 2) {
            // Rethrown on the looper's thread, so the failure surfaces there rather than on the
            // thread that posted it; other message codes are ignored.
            throw (RuntimeException) msg.obj;
        }
    }
}
