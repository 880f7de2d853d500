/*
 * Groups the four request processors a session uses, one per request kind, behind the EndpointSet
 * getters, and each getter returns the processor given to the constructor unchanged. createDefault
 * builds a single chain and installs that same instance in all four slots.
 */
package unnamed;

/**
 * The processor chains of the session's requests. The default set has one chain (ProcessorChain)
 * for configuration, batch, screenshot and JSON events alike.
 */
public class PipelineSet implements EndpointSet {
    public final ChainedProcessor config;
    public final ChainedProcessor batch;
    public final ChainedProcessor screenshot;
    public final ChainedProcessor json;

    public PipelineSet(ChainedProcessor config, ChainedProcessor batch, ChainedProcessor screenshot, ChainedProcessor json) {
        this.config = config;
        this.batch = batch;
        this.screenshot = screenshot;
        this.json = json;
    }

    /** Built once the services the chain's steps read (see SessionAgent's service ids) are set. */
    public static EndpointSet createDefault(ServiceLocator services) {
        ChainedProcessor chain = ProcessorChain.create(services);
        // All four endpoints share one chain object, so any state it keeps or any next link set on
        // it applies to every request kind.
        return new PipelineSet(chain, chain, chain, chain);
    }

    @Override
    public ChainedProcessor getConfigEndpoint() {
        return config;
    }

    @Override
    public ChainedProcessor getBatchEndpoint() {
        return batch;
    }

    @Override
    public ChainedProcessor getScreenshotEndpoint() {
        return screenshot;
    }

    @Override
    public ChainedProcessor getJsonEndpoint() {
        return json;
    }
}
