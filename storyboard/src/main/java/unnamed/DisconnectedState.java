/*
 * The connection manager's state while no connection is wanted. Entering it disconnects every
 * client that is still connected, and connection callbacks are ignored. disconnect reports success
 * at once, and connect moves the manager to its connecting state. Calls made in this state are
 * added to the client implementation's queue and returned unchanged.
 */
package unnamed;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.a;

/**
 * The state without a connection: it disconnects the clients still connected, keeps calls for later, and starts
 * connecting on connect.
 */
public final class DisconnectedState implements ApiClientState {
    public final ConnectionManager manager;

    public DisconnectedState(ConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public void begin() {
        // Only connected clients are disconnected, and the cast requires every value in the map to
        // be an Api.Client.
        for (Object client : manager.clients.values()) {
            if (((Api.Client) client).isConnected()) {
                ((Api.Client) client).disconnect();
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void connect() {
        manager.setConnectingState();
    }

    @Override
    public boolean disconnect() {
        return true;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result, Api api, boolean optional) {
    }

    @Override
    public a execute(a call) {
        manager.apiClientImpl.queue.add(call);
        return call;
    }
}
