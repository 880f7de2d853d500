package unnamed;

import java.util.List;

/**
 * Creates the agent's session, offline and batch-upload tasks, and holds the cached configuration.
 */
public interface TokenStore {
    LightModeHandler createSessionTask(boolean fetchConfiguration);

    LightModeHandler createOfflineTask();

    LightModeHandler createBatchTask(List events, boolean initialized);

    ConfigCache getConfigCache();

    /** The stored configuration; invalidated when the server's configuration version changes. */
    interface ConfigCache {
        void invalidate();
    }
}
