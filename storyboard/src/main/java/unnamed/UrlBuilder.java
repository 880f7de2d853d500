/*
 * Every public builder funnels into the static build. It splits off the host's query, trims one
 * trailing slash, encodes appId and sessionId as path segments and appends the node parameter;
 * hitId is appended as a plain number.
 */
package unnamed;

/**
 * Builds the collection server's URLs from a host (a base URL such as "https://host/path", whose
 * query is kept) and the app id: {host}/{appId}/config and /keys for the configurations, and
 * {host}/{appId}/{sessionId}/json/{hit}, /screenshot/{hit} and /batch for uploads. Once the server
 * has named a node, uploads carry it as the "node" query parameter.
 */
public class UrlBuilder {

    public String buildConfigUrl(String host, String appId) {
        return build(host, appId, "/config", null);
    }

    public String buildKeyConfigUrl(String host, String appId) {
        return build(host, appId, "/keys", null);
    }

    public String buildBatchUrl(String host, String appId, String sessionId, String nodeId) {
        return build(host, appId, "/" + segment(sessionId) + "/batch", nodeId);
    }

    public String buildJsonUrl(String host, String appId, String sessionId, String nodeId, int hitId) {
        return build(host, appId, "/" + segment(sessionId) + "/json/" + hitId, nodeId);
    }

    public String buildScreenshotUrl(String host, String appId, String sessionId, String nodeId, int hitId) {
        return build(host, appId, "/" + segment(sessionId) + "/screenshot/" + hitId, nodeId);
    }

    public static String build(String host, String appId, String path, String nodeId) {
        int q = host.indexOf('?');
        String base = q < 0 ? host : host.substring(0, q);
        String query = q < 0 ? "" : host.substring(q + 1);
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        if (nodeId != null) {
            query += (query.isEmpty() ? "" : "&") + "node=" + HttpClient.encode(nodeId);
        }
        return base + "/" + segment(appId) + path + (query.isEmpty() ? "" : "?" + query);
    }

    /** Encodes one path segment (a space becomes %20). */
    public static String segment(String value) {
        // Replaces every "+" in HttpClient.encode's output with "%20".
        return HttpClient.encode(value).replace("+", "%20");
    }
}
