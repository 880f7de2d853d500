/*
 * Callbacks for each stage of a recording session; configurations and metadata arrive as
 * string-keyed maps, and a failure carries its Throwable.
 */
package unnamed;

import java.util.Map;

/**
 * Told of the recording session's course: initialized, started (with its configuration), excluded,
 * stopped, failed, warned, and of configuration updates.
 */
public interface SessionListener {
    void onConfigurationUpdated(Map<String, Object> config);

    void onSessionExcluded(String exclusionDescriptor, Map<String, Object> metadata);

    void onSessionFailed(Throwable reason);

    void onSessionInitialized();

    void onSessionStarted(Map<String, Object> config);

    void onSessionStopped();

    void onSessionWarning(String warning);
}
