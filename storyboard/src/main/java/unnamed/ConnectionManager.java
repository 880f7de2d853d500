/*
 * Runs a client connection as a swappable state object. Public calls and connection callbacks are
 * forwarded to currentState, and setConnectingState, setConnectedState and setDisconnectedState
 * replace it. Callbacks and transitions take the same Lock, so a transition cannot interleave with
 * a callback running on another thread, and every transition signals stateCondition. Exceptions
 * and StateTasks are posted to a ConnectionHandler bound to the supplied Looper instead of being
 * handled on the calling thread. The constructor leaves a DisconnectedState in place, so the first
 * connect starts from there.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.a;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.Preconditions;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/**
 * Delegates every call to currentState, which is replaced under lock by the set*State methods.
 * isConnected is true only while that state is a ConnectedState.
 */
public final class ConnectionManager implements ConnectionClient, ConnectionListener {
    /**
     * Guards state transitions and callback delivery, and is also handed to each ConnectingState
     * that setConnectingState creates.
     */
    public final Lock lock;
    public final ClientSettings clientSettings;
    public final Map apiOptionsMap;
    public final a apiAvailability;
    public final Api.AbstractClientBuilder clientBuilders;
    /**
     * Created from lock, so a thread must hold lock to await or signal it.
     */
    public final Condition stateCondition;
    public final ApiClientImpl apiClientImpl;
    public final ApiClientImpl callbacks;
    public final ConnectionHandler handler;
    public final Map clients;
    /**
     * Emptied by disconnect when the state reports that it disconnected; nothing in this class
     * adds to it.
     */
    public final Map activeRequests = new HashMap();
    public final Context context;
    /**
     * It is volatile because connect, executeRequest, disconnect and isConnected read it without
     * taking the lock.
     */
    public volatile ApiClientState currentState;
    /**
     * Holds the result from the latest setDisconnectedState call, and is null until then.
     */
    public ConnectionResult connectionResult = null;
    public int resultCount;

    public ConnectionManager(Context context, ApiClientImpl apiClientImpl, Lock lock, Looper looper, a availability, Map clients, ClientSettings settings, Map apiOptions, Api.AbstractClientBuilder builder, ArrayList modules, ApiClientImpl callbacks) {
        this.context = context;
        this.lock = lock;
        this.apiAvailability = availability;
        this.clients = clients;
        this.clientSettings = settings;
        this.apiOptionsMap = apiOptions;
        this.clientBuilders = builder;
        this.apiClientImpl = apiClientImpl;
        this.callbacks = callbacks;
        int size = modules.size();
        // Modules are attached before handler, stateCondition and currentState are assigned, so
        // attach must not use them.
        for (int i = 0; i < size; ++i) {
            ((ConnectionModule) modules.get(i)).attach(this);
        }
        this.handler = new ConnectionHandler(this, looper);
        this.stateCondition = lock.newCondition();
        this.currentState = new DisconnectedState(this);
    }

    /**
     * Static accessors for the state and the lock. getCurrentState reads the volatile field
     * without locking, so its value can be stale as soon as it returns.
     */
    public static ApiClientState getCurrentState(ConnectionManager manager) {
        return manager.currentState;
    }

    public static Lock getLock(ConnectionManager connectionManager) {
        return connectionManager.lock;
    }

    @Override
    public final void connect() {
        // Reads the volatile field once without the lock, so a concurrent transition may replace
        // the state while this call is running.
        this.currentState.connect();
    }

    @Override
    public final boolean isConnected() {
        // A snapshot only, because the state can change as soon as this returns.
        return this.currentState instanceof ConnectedState;
    }

    @Override
    public final boolean canSignIn(SignInListener listener) {
        // Always false.
        return false;
    }

    @Override
    public final com.google.android.gms.common.api.internal.a executeRequest(com.google.android.gms.common.api.internal.a request) {
        request.k();
        // Whatever the current state's execute returns goes straight back to the caller.
        return this.currentState.execute(request);
    }

    @Override
    public final void onResume() {
    }

    @Override
    public final void onConnectionFailed(ConnectionResult result, Api api, boolean optional) {
        // Callbacks run under the lock so the state cannot be swapped while it handles them.
        this.lock.lock();
        // The finally block releases the lock even if the state's callback throws.
        try {
            this.currentState.onConnectionFailed(result, api, optional);
            return;
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public final void onConnectionSuspended(int cause) {
        this.lock.lock();
        try {
            this.currentState.onConnectionSuspended(cause);
            return;
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public final void disconnect() {
        // Pending requests are cleared only when the current state reports that it disconnected.
        if (this.currentState.disconnect()) {
            this.activeRequests.clear();
        }
    }

    @Override
    public final void onConnected(Bundle bundle) {
        this.lock.lock();
        try {
            this.currentState.onConnected(bundle);
            return;
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public final void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        // Prints the state, then one block per configured Api with that client's own dump indented
        // by two extra spaces. checkNotNull throws if an Api in apiOptionsMap has no entry in
        // clients.
        writer.append(prefix).append("mState=").println(this.currentState);
        Iterator iterator = this.apiOptionsMap.keySet().iterator();
        while (iterator.hasNext()) {
            String innerPrefix = String.valueOf(prefix);
            Api api = (Api) iterator.next();
            writer.append(prefix).append(api.getDescription()).println(":");
            Preconditions.checkNotNull((Api.Client) this.clients.get(api.getClientKey()))
                    .dump(innerPrefix.concat("  "), fd, writer, args);
        }
    }

    /**
     * Each transition swaps the state, calls begin, then wakes threads waiting on stateCondition,
     * all while holding the lock.
     */
    public final void setConnectedState() {
        this.lock.lock();
        try {
            // Runs while the previous state is still current, before the swap.
            this.apiClientImpl.prepareForConnection();
            this.currentState = new ConnectedState(this);
            // begin runs after the assignment, so anything it triggers that reads currentState
            // sees the new state.
            this.currentState.begin();
            // Wakes every thread awaiting stateCondition. They reacquire the lock only after the
            // finally block unlocks it.
            this.stateCondition.signalAll();
            return;
        } finally {
            this.lock.unlock();
        }
    }

    public final void setConnectingState() {
        this.lock.lock();
        try {
            // Each connection attempt gets a fresh ConnectingState with the settings, options map,
            // availability object, client builder, lock and context it needs.
            this.currentState = new ConnectingState(this, this.clientSettings, this.apiOptionsMap, this.apiAvailability, this.clientBuilders, this.lock, this.context);
            this.currentState.begin();
            this.stateCondition.signalAll();
            return;
        } finally {
            this.lock.unlock();
        }
    }

    public final void setDisconnectedState(ConnectionResult result) {
        this.lock.lock();
        try {
            // Stored before the swap, so the result is already set when the new
            // DisconnectedState's begin runs.
            this.connectionResult = result;
            this.currentState = new DisconnectedState(this);
            this.currentState.begin();
            this.stateCondition.signalAll();
            return;
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Message 1 carries a StateTask and message 2 carries a RuntimeException, for
     * ConnectionHandler to handle.
     */
    public final void postStateTask(StateTask task) {
        this.handler.sendMessage(this.handler.obtainMessage(1, task));
    }

    public final void onConnectionLost(RuntimeException runtimeException) {
        // Posting the exception delivers it on the handler's Looper thread instead of throwing it
        // on the caller's thread.
        this.handler.sendMessage(this.handler.obtainMessage(2, runtimeException));
    }
}
