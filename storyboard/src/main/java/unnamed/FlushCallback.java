/*
 * Receives the outcome of an event-queue flush: success, or the exception that stopped it.
 */
package unnamed;

/**
 * Told how a flush of the event queue ended.
 */
public interface FlushCallback {
    void onSuccess();

    void onFailure(Exception exception);
}
