/*
 * Wraps another EndpointSet and forwards each endpoint getter to it, asking again on every call.
 * onConfig passes a configuration only to chains that are ActivityLifecycleListeners and list the
 * configuration's type among their config types.
 */
package unnamed;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The session's processor chains as the agent holds them: it hands each configuration to every
 * chain that listens to configurations of its type (once per chain).
 */
public class NetworkManagerImpl implements EndpointSet, ActivityLifecycleListener {
    public final EndpointSet endpoints;

    public NetworkManagerImpl(EndpointSet endpoints) {
        this.endpoints = endpoints;
    }

    @Override
    public void onConfig(RemoteConfig2 config) {
        // Keeps insertion order and ignores duplicates: if the batch and json getters return the
        // same chain, it is visited once, in the batch position. A null endpoint fails the
        // instanceof check and is skipped.
        Set<ChainedProcessor> chains = new LinkedHashSet<>();
        chains.add(getConfigEndpoint());
        chains.add(getBatchEndpoint());
        chains.add(getScreenshotEndpoint());
        chains.add(getJsonEndpoint());
        for (ChainedProcessor chain : chains) {
            if (chain instanceof ActivityLifecycleListener
                    && ((ActivityLifecycleListener) chain).getConfigTypes().contains(config.getType())) {
                ((ActivityLifecycleListener) chain).onConfig(config);
            }
        }
    }

    @Override
    public Collection getConfigTypes() {
        // Answers with RemoteConfig2's default keys, not with the types its chains accept.
        return RemoteConfig2.DEFAULT_KEYS;
    }

    @Override
    public ChainedProcessor getConfigEndpoint() {
        return endpoints.getConfigEndpoint();
    }

    @Override
    public ChainedProcessor getBatchEndpoint() {
        return endpoints.getBatchEndpoint();
    }

    @Override
    public ChainedProcessor getScreenshotEndpoint() {
        return endpoints.getScreenshotEndpoint();
    }

    @Override
    public ChainedProcessor getJsonEndpoint() {
        return endpoints.getJsonEndpoint();
    }
}
