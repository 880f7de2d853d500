package unnamed;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/**
 * A {@link Future} to which listeners may be attached.
 */
public interface ListenableFuture<V> extends Future<V> {

    /**
     * Registers a listener to be run on the given executor.
     *
     * @param listener The listener to run
     * @param executor The executor to use to run the listener
     */
    void addListener(Runnable listener, Executor executor);
}
