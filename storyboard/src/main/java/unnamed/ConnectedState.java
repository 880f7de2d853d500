/*
 * Implements the connected stage of a Play services client's state machine for a
 * ConnectionManager, which it reads for pending items, clients, active requests and callbacks and
 * asks to change state or post tasks. A resolving flag links the calls: disconnect sets it when
 * items are pending, a later connect clears it and queues a ClearQueueTask, and a suspension
 * passes it to the callbacks. API calls are dispatched straight to the matching client, and begin,
 * onConnected and onConnectionFailed do nothing.
 */
package unnamed;

import android.os.Bundle;
import android.os.DeadObjectException;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.a;
import com.google.android.gms.common.internal.Preconditions;

import java.util.Iterator;
import java.util.Set;

public final class ConnectedState implements ApiClientState {
    /**
     * The owning manager; every state change and posted task in this class goes through it.
     */
    public final ConnectionManager client;
    /**
     * Set while pending items are being resolved. connect clears it.
     */
    public boolean resolving;

    public ConnectedState(ConnectionManager manager) {
        this.resolving = false;
        this.client = manager;
    }

    /**
     * Static accessor, so code holding only the state can reach its manager.
     */
    public static ConnectionManager getClient(ConnectedState state) {
        return state.client;
    }

    @Override
    public final boolean disconnect() {
        // While not resolving, having no pending items disconnects at once: the state becomes
        // disconnected, with no error.
        if (!this.resolving) {
            // The pending set is read fresh on each call, and null and empty are treated alike.
            Set pending = this.client.apiClientImpl.pendingItems;
            if (pending == null || pending.isEmpty()) {
                this.client.setDisconnectedState(null);
                return true;
            }

            this.resolving = true;
            Iterator iterator = pending.iterator();
            if (iterator.hasNext()) {
                Validators.validate(iterator.next());
                throw null;
            }
        }

        // Returning false tells the caller the disconnect has not completed, as when a resolution
        // is already in progress.
        return false;
    }

    @Override
    public final void begin() {

    }

    @Override
    public final void onConnectionSuspended(int cause) {
        // Clears the error state, then reports whether a resolution was in progress to the client
        // callbacks.
        this.client.setDisconnectedState(null);
        // Passing the flag lets the callbacks tell a suspension during resolution from an ordinary
        // one.
        this.client.callbacks.onConnectionSuspended(cause, this.resolving);
    }

    @Override
    public final void onConnected(Bundle bundle) {
        // No-op
    }

    @Override
    public final void connect() {
        // Only a connect while resolving resets the flag and queues a ClearQueueTask.
        if (this.resolving) {
            this.resolving = false;
            // The flag is cleared before posting, so a second connect queues no further task.
            this.client.postStateTask(new ClearQueueTask(this, this));
        }
    }

    @Override
    public final void onConnectionFailed(ConnectionResult result, Api api, boolean optional) {

    }

    @Override
    public final a execute(a apiMethod) {
        try {
            // The method is tracked before dispatch. The request's Api must be registered,
            // otherwise checkNotNull throws.
            this.client.apiClientImpl.methodTracker.track(apiMethod);
            ApiClientImpl apiClientImpl = this.client.apiClientImpl;
            Api.AnyClientKey clientKey = apiMethod.q();
            Api.Client apiClient = (Api.Client) apiClientImpl.clients.get(clientKey);
            Preconditions.checkNotNull(apiClient, "Appropriate Api was not requested.");

            // Runs on the client when it is connected or has no active request for this key.
            // Otherwise it fails with status 17.
            if (apiClient.isConnected() || !this.client.activeRequests.containsKey(apiMethod.q())) {
                apiMethod.s(apiClient);
            } else {
                apiMethod.u(new Status(17));
            }
        } catch (DeadObjectException e) {
            // A DeadObjectException queues a DeadObjectTask. The method is returned in either
            // case.
            this.client.postStateTask(new DeadObjectTask(this, this));
        }
        return apiMethod;
    }
}
