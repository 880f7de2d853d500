/*
 * Single entry point for running pipeline work; EventPipeline implements it.
 */
package unnamed;

/**
 * Runs work of the event pipeline (service 8) where it must run: on the UI thread.
 */
public interface EventProcessorApi {
    void execute(Runnable task);
}
