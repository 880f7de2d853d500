/*
 * Binding is guarded by the connection object's lock and its connecting flag, so concurrent
 * connect calls start at most one bind. The service field is volatile, so isConnected sees the
 * latest value that setService stored.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Binds to the remote analytics service and keeps it once connected; connection events are handled on the
 * handler's looper.
 */
public final class RemoteServiceClient {
    public final Handler handler;
    public final ServiceLog logger = new ServiceLog(LoggerFactory.getLogger(RemoteServiceClient.class));
    public final ServiceConnectionHandler connection = new ServiceConnectionHandler(this);
    public volatile RemoteService service;

    public RemoteServiceClient(Looper looper) {
        this.handler = new Handler(looper);
    }

    /** Binds to the service the intent names, unless connected or already connecting. */
    public void connect(Context context, Intent intent) {
        synchronized (connection) {
            if (isConnected() || connection.connecting) {
                return;
            }
            connection.connecting = true;
        }
        // bindService runs outside the lock. When it returns false no connection callback follows,
        // so the connecting flag is cleared to let a later connect try again.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            ServiceConnectionHandler.setConnecting(connection, false);
        }
    }

    public boolean isConnected() {
        return service != null;
    }

    public ServiceLog getLogger() {
        return logger;
    }

    public void setService(RemoteService service) {
        this.service = service;
    }
}
