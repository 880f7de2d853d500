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

    String getMainHostCookies();

    String getSecondaryHostCookies();

    String getNodeId();

    void setNodeId(String nodeId);

    JSONObject getUserProperties();

    Map getMetadata();

    Object getSettings();

    void setAdditionalReportUrl(String url);

    void setClse(String clse);
}
