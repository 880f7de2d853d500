/*
 * Describes the client side of the service channel. Requests go out with a ResultCallback that is
 * held for each request type until its result returns, and hasPendingCallback tells whether a
 * type's slot is taken, so callers can check before sending.
 */
package unnamed;

import android.os.Looper;

import java.util.List;

/**
 * The client end of the SDK's service channel: sends events, or stored events by session and ids,
 * to the upload service and hands each result to the request's callback.
 */
public interface AgentMetadataHolder {
    /** The request types, one pending-callback slot each: 0 events, 1 stored events, 2 none, 5 shared events. */
    int[] TASK_SLOTS = {0, 1, 2, 3, 4, 5};

    /** Throws RejectedExecutionException while a callback of the same request type is pending. */
    void sendEvents(List events, ResultCallback callback);

    void sendSessionEvents(List eventIds, String sessionId, ResultCallback callback);

    boolean hasPendingCallback(int requestType);

    /** Whether results can be received yet. */
    boolean isBound();

    /** Told when the thread that receives results is ready, or could not be started. */
    interface ServiceReceiverCallback {
        void onError(Throwable e);

        void initReceiver(Looper looper);
    }
}
