/*
 * Routes Play services calls through one ConnectionManager under a shared lock. execute hands each
 * call to the manager, which runs it or leaves it waiting. onConnected drains the waiting queue in
 * order while the manager stays connected. disconnect cancels both the queued calls and the
 * tracked running calls before the manager disconnects. The manager receives this client, its lock
 * and its client map, so both sides act on the same state.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.a;
import com.google.android.gms.common.internal.ClientSettings;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A client of Play services APIs over one ConnectionManager. Calls made while it is not connected are queued and
 * run once it connects; a suspended connection is made again; disconnect fails the calls queued or still running
 * with {@link Status#RESULT_CANCELED}.
 */
public final class ApiClientImpl {
    /**
     * Also handed to the ConnectionManager. Because it is reentrant, a manager call made while
     * this client holds the lock can take it again without deadlock.
     */
    public final Lock lock = new ReentrantLock();
    /** Clients by key ({@link Api.AnyClientKey} to {@link Api.Client}). */
    public final Map clients;
    /** Sign-in requests that a disconnect waits for; none is made here. */
    public final Set pendingItems = new HashSet();
    /**
     * Tracks calls that were started and have not ended; failAll ends each of them with the status
     * it is given.
     */
    public final MethodTracker methodTracker = new MethodTracker();
    /**
     * Calls waiting for a connection. onConnected drains them oldest first, and disconnect cancels
     * them.
     */
    public final Queue<a> queue = new ArrayDeque<>();
    public final ConnectionManager manager;

    /**
     * @param apiOptions the options of each {@link Api}
     * @param modules the {@link ConnectionModule} each client reports its connection to
     */
    public ApiClientImpl(Context context, Looper looper, Map apiOptions, Map clients, ArrayList modules) {
        this.clients = clients;
        this.manager = new ConnectionManager(context, this, lock, looper, new com.google.android.gms.common.a(), clients, new ClientSettings(), apiOptions, null, modules, this);
    }

    public void connect() {
        manager.connect();
    }

    /** Runs the call, or queues it until the connection is made; returns it. */
    public a execute(a call) {
        lock.lock();
        try {
            return manager.executeRequest(call);
        } finally {
            lock.unlock();
        }
    }

    public void disconnect() {
        lock.lock();
        try {
            while (!queue.isEmpty()) {
                // Each call is removed before it is failed, so the queue is empty by the time the
                // manager disconnects.
                queue.remove().u(Status.RESULT_CANCELED);
            }
            methodTracker.failAll(Status.RESULT_CANCELED);
            manager.disconnect();
        } finally {
            lock.unlock();
        }
    }

    /** Before a new connection: calls still running on an earlier one cannot end, so they fail. */
    public void prepareForConnection() {
        methodTracker.failAll(Status.RESULT_CANCELED);
    }

    /** The connection is made: runs the queued calls in order. */
    public void onConnected(Bundle connectionHint) {
        lock.lock();
        try {
            // isConnected is checked again before every call, so if running one call drops the
            // connection, the remaining calls stay queued for the next connection.
            while (!queue.isEmpty() && manager.isConnected()) {
                manager.executeRequest(queue.remove());
            }
        } finally {
            lock.unlock();
        }
    }

    /** The connection was suspended: connects again, unless a disconnect waits for sign-in requests. */
    public void onConnectionSuspended(int cause, boolean resolving) {
        // When resolving is true the connection is left down. The cause is not read.
        if (!resolving) {
            manager.connect();
        }
    }
}
