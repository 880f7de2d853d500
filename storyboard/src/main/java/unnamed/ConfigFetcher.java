/*
 * Asynchronous fetch contract: fetch returns no result, and the outcome arrives later through the
 * callback's single method, whose string changes meaning with the success flag.
 */
package unnamed;

import java.util.Map;

/**
 * Fetches the application configuration from the collection server.
 */
public interface ConfigFetcher {
    /** Fetches with the request parameters and reports the result to callback. */
    void fetch(Callback callback, Map params);

    interface Callback {
        /** On success the configuration's JSON text, on failure the error message. */
        void onConfigFetched(boolean success, String messageOrConfiguration);
    }
}
