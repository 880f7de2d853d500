package unnamed;

/**
 * Builds the collection server's URLs from a host (a base URL such as "https://host/path") and the
 * app id: {host}/{appId}/config and /keys for the configurations, and
 * {host}/{appId}/{sessionId}/json/{hit}, /screenshot/{hit} and /batch for uploads. Once the server
 * has named a node, uploads carry it as the "node" query parameter.
 */
public class UrlBuilder {

    public String buildConfigUrl(String host, String appId) {
        return base(host, appId) + "/config";
    }

    public String buildKeyConfigUrl(String host, String appId) {
        return base(host, appId) + "/keys";
    }

    public String buildBatchUrl(String host, String appId, String sessionId, String nodeId) {
        return withNode(base(host, appId) + "/" + segment(sessionId) + "/batch", nodeId);
    }

    public String buildJsonUrl(String host, String appId, String sessionId, String nodeId, int hitId) {
        return withNode(base(host, appId) + "/" + segment(sessionId) + "/json/" + hitId, nodeId);
    }

    public String buildScreenshotUrl(String host, String appId, String sessionId, String nodeId, int hitId) {
        return withNode(base(host, appId) + "/" + segment(sessionId) + "/screenshot/" + hitId, nodeId);
    }

    public static String base(String host, String appId) {
        String trimmed = host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
        return trimmed + "/" + segment(appId);
    }

    /** Encodes one path segment (a space becomes %20). */
    public static String segment(String value) {
        return HttpClient.encode(value).replace("+", "%20");
    }

    public static String withNode(String url, String nodeId) {
        return nodeId == null ? url : url + "?node=" + HttpClient.encode(nodeId);
    }
}
