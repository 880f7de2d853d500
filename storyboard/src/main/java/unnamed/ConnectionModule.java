/*
 * Binds one API's client callbacks to a ConnectionManager. Each report is passed straight on, and
 * a failure also carries the API and its optional flag, so the manager can tell a failure it can
 * do without from one that ends the attempt.
 */
package unnamed;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;

/**
 * The connection callbacks of one API's client: the client reports to it, and it hands the report on to the
 * ConnectionManager it is attached to, with its API and whether the connection can do without it.
 */
public final class ConnectionModule {
    public final Api api;
    public final boolean optional;
    public ConnectionManager manager;

    public ConnectionModule(Api api, boolean optional) {
        this.api = api;
        this.optional = optional;
    }

    /**
     * Must be called before the client reports anything, since every callback dereferences
     * manager.
     */
    public void attach(ConnectionManager manager) {
        this.manager = manager;
    }

    public void onConnected(Bundle connectionHint) {
        manager.onConnected(connectionHint);
    }

    public void onConnectionSuspended(int cause) {
        manager.onConnectionSuspended(cause);
    }

    public void onConnectionFailed(ConnectionResult result) {
        manager.onConnectionFailed(result, api, optional);
    }
}
