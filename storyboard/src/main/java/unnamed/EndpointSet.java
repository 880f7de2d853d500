/*
 * Groups four chained processors, one each for config, batch, screenshot and JSON requests.
 */
package unnamed;

public interface EndpointSet {

    ChainedProcessor getConfigEndpoint();

    ChainedProcessor getBatchEndpoint();

    ChainedProcessor getScreenshotEndpoint();

    ChainedProcessor getJsonEndpoint();
}
