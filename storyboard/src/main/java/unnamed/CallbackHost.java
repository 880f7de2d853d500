/*
 * Declares only the listener type nested in the Play services client interface, which a client
 * notifies with no arguments.
 */
package unnamed;

/**
 * A Play services client that reports to listeners.
 */
public interface CallbackHost {

    /** Told when the client's callback comes, on whatever thread it comes on. */
    interface CallbackListener {
        void onCallback();
    }
}
