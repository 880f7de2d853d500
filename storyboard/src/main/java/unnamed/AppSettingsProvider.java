/*
 * Gives upload and configuration code the session's ids, collection hosts, per-host cookies and
 * properties. It also has setters through which values from server answers, such as node id, clse,
 * report URL and tokens, are stored back.
 */
package unnamed;

import java.util.Map;

import org.json.JSONObject;

/**
 * The settings of the running application and session (service 26): its ids, the collection
 * server's hosts and their cookies, and what the server answered.
 */
public interface AppSettingsProvider {
    String getAppId();

    String getSessionId();

    String getMainHost();

    String getSecondaryHost();

    /** The host that serves configurations; null or empty when it is the main host. */
    String getConfigHost();

    /** Cookies (name to value) sent to the main host; may be null. */
    Map getMainHostCookies();

    /** Cookies (name to value) sent to the secondary host; may be null. */
    Map getSecondaryHostCookies();

    String getNodeId();

    void setNodeId(String nodeId);

    JSONObject getUserProperties();

    Map getMetadata();

    /**
     * Returned as a plain Object, so each caller casts it to the type it expects.
     */
    Object getSettings();

    void setAdditionalReportUrl(String url);

    void setClse(String clse);

    /** Keeps the tokens the server returned: the session's own (primary) or the additional host's. */
    void updateTokens(Map tokens, boolean primary);
}
