/*
 * Holds an API client while its clients connect. begin starts every client and checks at once, and
 * each later report from a client's callbacks comes back through onConnected or
 * onConnectionFailed. The connection is made only when each client has either connected or failed
 * as an optional API, whose result sits in the manager's activeRequests. A required failure moves
 * the manager to the disconnected state with that result. Calls made meanwhile wait in the client
 * implementation's queue.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.a;
import com.google.android.gms.common.internal.ClientSettings;

import java.util.Map;
import java.util.concurrent.locks.Lock;

/**
 * The state while the clients connect: calls are kept for later; once every client has connected (or an optional
 * API has failed, which is recorded in activeRequests) the connection is made. A failure of a required API ends the
 * attempt with its result.
 */
public final class ConnectingState implements ApiClientState {
    public final ConnectionManager manager;
    public final ClientSettings clientSettings;
    public final Map apiOptions;
    public final com.google.android.gms.common.a availability;
    public final Api.AbstractClientBuilder clientBuilder;
    public final Lock lock;
    public final Context context;

    public ConnectingState(ConnectionManager manager, ClientSettings clientSettings, Map apiOptions, com.google.android.gms.common.a availability, Api.AbstractClientBuilder clientBuilder, Lock lock, Context context) {
        this.manager = manager;
        this.clientSettings = clientSettings;
        this.apiOptions = apiOptions;
        this.availability = availability;
        this.clientBuilder = clientBuilder;
        this.lock = lock;
        this.context = context;
    }

    @Override
    public void begin() {
        // Results of optional failures from an earlier attempt are dropped so they can't count for
        // this one.
        manager.activeRequests.clear();
        for (Object client : manager.clients.values()) {
            ((Api.Client) client).connect();
        }
        // Checks once right away, so a connection with no clients, or with every client already
        // connected, is made without waiting for a callback.
        onConnected(null);
    }

    /** Makes the connection once no client is still on its way. */
    @Override
    public void onConnected(Bundle bundle) {
        // A report arriving after the manager has left this state belongs to a finished attempt
        // and is ignored.
        if (manager.currentState != this) {
            return;
        }
        for (Object entry : manager.clients.entrySet()) {
            Map.Entry client = (Map.Entry) entry;
            // Example: with two clients, one connected and one failed as optional, neither returns
            // and the connection is made; with one still connecting, this returns and waits for
            // its callback.
            if (!((Api.Client) client.getValue()).isConnected() && !manager.activeRequests.containsKey(client.getKey())) {
                return;
            }
        }
        // The state is switched first, so any further report that reaches this object sees another
        // current state and is ignored at the top.
        manager.setConnectedState();
        manager.callbacks.onConnected(bundle);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        manager.setDisconnectedState(null);
        manager.callbacks.onConnectionSuspended(cause, false);
    }

    @Override
    public void connect() {
    }

    @Override
    public boolean disconnect() {
        manager.setDisconnectedState(null);
        return true;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result, Api api, boolean optional) {
        if (optional) {
            // Recorded under the API's client key, which onConnected matches against the keys of
            // the clients map.
            manager.activeRequests.put(api.getClientKey(), result);
            onConnected(null);
        } else {
            manager.setDisconnectedState(result);
        }
    }

    @Override
    public a execute(a call) {
        // Kept until the connection is made; the same call is returned so the caller can follow
        // its result.
        manager.apiClientImpl.queue.add(call);
        return call;
    }
}
