// Stand-in for play-services-base's BaseImplementation.ApiMethodImpl under the app's R8 name
// com.google.android.gms.common.api.internal.a: one call on an API client, which a subclass carries out and which
// ends with a Status.
package com.google.android.gms.common.api.internal;

import android.os.DeadObjectException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Status;

/** One API call, run on the client of its key; it ends once, with a success or a failure status. */
public abstract class a {
    private final Api.AnyClientKey clientKey;
    private Status result;

    protected a(Api.AnyClientKey clientKey) {
        this.clientKey = clientKey;
    }

    /** Runs the call on the client; the subclass ends it with setResult. */
    protected abstract void doExecute(Api.Client client) throws DeadObjectException;

    /** The key of the client that the call runs on. */
    public final Api.AnyClientKey q() {
        return clientKey;
    }

    /** Called before the call is handed to a connection; the stand-in has nothing to prepare. */
    public final void k() {
    }

    /** Runs the call on the client. */
    public final void s(Api.Client client) throws DeadObjectException {
        doExecute(client);
    }

    /** Ends the call with the failure, unless it has ended already. */
    public final void u(Status failure) {
        setResult(failure);
    }

    /** Ends the call with the status, unless it has ended already. */
    protected final void setResult(Status status) {
        if (result == null) {
            result = status;
        }
    }

    /** The status the call ended with, or null while it runs. */
    public final Status getResult() {
        return result;
    }
}
