/*
 * Receives Android's binding callbacks and posts them to the owning client's handler, so the
 * client changes its service on that handler's thread rather than on the binder callback thread.
 * connecting is a plain volatile flag written through setConnecting.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The binding of a RemoteServiceClient: hands the connected service, or its loss, to the client on the client's
 * handler.
 */
public final class ServiceConnectionHandler implements ServiceConnection {
    public final RemoteServiceClient owner;
    /** Set while a binding is under way. */
    public volatile boolean connecting;

    public ServiceConnectionHandler(RemoteServiceClient owner) {
        this.owner = owner;
    }

    public static void setConnecting(ServiceConnectionHandler handler, boolean connecting) {
        handler.connecting = connecting;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Wraps the binder in a RemoteService lambda that just returns it.
        RemoteService service = () -> binder;
        owner.handler.post(new ServiceConnectedRunnable(this, service));
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // A lost connection clears the client's service, also on the client's handler.
        owner.handler.post(() -> owner.setService(null));
    }
}
