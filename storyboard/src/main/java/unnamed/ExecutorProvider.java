/*
 * Lazily creates and hands out one shared single-thread executor, making a new one if the last one
 * was shut down.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The agent's background executor for work off the scheduler (view processing, crash reports).
 */
public final class ExecutorProvider {
    public static ExecutorService executor;

    private ExecutorProvider() {
    }

    /** One daemon worker thread per process, made on first use. */
    public static synchronized ExecutorService getExecutor() {
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r, "agent-worker");
                // A daemon thread, so the worker does not keep the JVM from exiting.
                thread.setDaemon(true);
                return thread;
            });
        }
        return executor;
    }
}
