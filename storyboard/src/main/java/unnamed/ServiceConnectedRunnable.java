/*
 * Runs once a remote service has connected: under the handler's lock it clears the connecting flag
 * and, if the owner has no service yet, logs and installs the new connection.
 */
package unnamed;

public final class ServiceConnectedRunnable implements Runnable {
    public final RemoteService connection;

    public final ServiceConnectionHandler service;

    public ServiceConnectedRunnable(ServiceConnectionHandler service, RemoteService connection) {
        this.connection = connection;
        this.service = service;
    }

    @Override
    public final void run() {
        // Locking the handler makes the flag reset and the connected check a single step for any
        // code that also synchronizes on this handler.
        synchronized (this.service) {
            ServiceConnectionHandler.setConnecting(this.service, false);

            // Hand the connected service over unless one is already connected
            if (!this.service.owner.isConnected()) {
                this.service.owner.getLogger().debug().log("Connected to remote service");
                this.service.owner.setService(this.connection);
            }
        }
    }
}
