package unnamed;

import java.util.List;

/**
 * Factory used to create {@link LightModeHandler}.
 */

public interface ResultFactory {

    LightModeHandler createOfflineTask();

    /**
     * Raw List parameter, so element types are not checked at compile time.
     */
    LightModeHandler createBatchTask(List results, boolean forceRecording);

    LightModeHandler createSessionTask(boolean forceRecording);

    /** The stored configuration, invalidated when the server's configuration version changes. */
    ConfigCache getConfigCache();

    interface ConfigCache {
        void invalidate();
    }
}
