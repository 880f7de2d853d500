/*
 * Builds and sends HTTP traffic: GETs for the configuration and key configuration, and POSTs for
 * encoded JSON, screenshot and batch payloads. Each public send method picks a host and one of two
 * RequestCookies objects, then hands off to a request helper. The helper changes that object's
 * params and cookieHeader, then passes it to httpClient. Both cookie objects are therefore shared
 * state, and their last formatted header is what goes out. JSON and screenshot sends use the main
 * host, while batches choose their host by useSSL. Configuration responses pass through
 * parseResponse, which turns status codes into exceptions or a non-empty body.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Pair;

import java.net.ConnectException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;

/**
 * Sends configuration fetches, JSON events, screenshots and batches. The main host's cookies
 * (mainHostCookies) are compressed, the secondary host's (secondaryHostCookies) are not. Both
 * carry the same sessionKey.
 */
public class EventSender implements EventTransport {
    public static final Logger LOG = LoggerFactory.getLogger(EventSender.class);

    public final AppSettingsProvider appSettings;
    public final HttpClient httpClient;
    public final UrlBuilder urlBuilder;
    public final RequestCookies mainHostCookies;
    public final RequestCookies secondaryHostCookies;
    public final DataEncoder dataEncoder;
    /**
     * The headers every POST starts from; each request adds its own (key, correlation, group) to a
     * copy, so none of them reaches a later request.
     */
    public final Map headers;

    /**
     * The per-host cookie maps from settings are copied into new HashMaps, so later CUID, CLSDB
     * and CLSINTEGRID edits change only these cookie objects. The sessionKey is assigned
     * afterwards because the RequestCookies constructor has no parameter for it.
     */
    public EventSender(HttpClient httpClient, AppSettingsProvider appSettings, UrlBuilder urlBuilder,
                DataEncoder encoder, String sessionKey) {
        this.appSettings = appSettings;
        this.httpClient = httpClient;
        this.urlBuilder = urlBuilder;
        this.dataEncoder = encoder;
        this.mainHostCookies = new RequestCookies(appSettings.getAppId(), appSettings.getMainHostCookies(), true);
        this.mainHostCookies.sessionKey = sessionKey;
        this.secondaryHostCookies = new RequestCookies(appSettings.getAppId(), appSettings.getSecondaryHostCookies(), false);
        this.secondaryHostCookies.sessionKey = sessionKey;
        this.headers = new HashMap();
        // Every POST starts from this content type, and no helper's own header copy replaces it.
        headers.put("Content-Type", "application/octet-stream");
    }

    @Override
    public String fetchAppConfiguration(Map params) throws ConnectException, NoConfigException {
        String url = getConfigUrl();
        LOG.log('d', "Application Configuration url %s", url);
        addUserCookie();
        mainHostCookies.formatCookie(appSettings.getSessionId(), 0, EventType.configuration, 2);
        // The CUID added just above travels in this cookie and in every later request that uses
        // mainHostCookies.
        HttpClient.HttpResponse response = httpClient.get(url, mainHostCookies, params);

        return parseResponse(response);
    }

    @Override
    public boolean sendMetadata(byte[] payload, String sessionId, int hitId, EventType eventType,
                                String apiKey, UUID correlationId, String groupKey, CounterPair counterPairs,
                                String integrationId, boolean isSessionConfig) {
        if (payload == null) {
            throw new NullPointerException("metadata");
        }
        return sendJsonRequest(appSettings.getMainHost(), true, mainHostCookies, payload, sessionId, hitId,
                eventType, apiKey, correlationId, groupKey, counterPairs, integrationId, isSessionConfig);
    }

    @Override
    public boolean sendJson(String json, String sessionId, int hitId, EventType eventType,
                            UUID correlationId, String groupKey, CounterPair counterPairs, String integrationId) {
        if (json == null) {
            throw new NullPointerException("json");
        }
        Pair<String, EncryptionKey> keyPair = dataEncoder.getKeyPair();
        byte[] payload = dataEncoder.encode(json, keyPair.second);

        return sendMetadata(payload, sessionId, hitId, eventType, keyPair.first, correlationId, groupKey, counterPairs, integrationId, false);
    }

    @Override
    public boolean sendBatch(byte[] batch, String sessionId, int itemsCount,
                             String apiKey, int type, CounterPair counterPairs, String integrationId, boolean useSSL) {
        if (batch == null) {
            throw new NullPointerException("metadata");
        }
        if (type != 0 && type != 1) {
            throw new IllegalArgumentException("Type " + type + " is not supported");
        }

        // useSSL picks both the main host and its cookies; otherwise the secondary host and its
        // cookies are used.
        String domain = useSSL ? appSettings.getMainHost() : appSettings.getSecondaryHost();
        RequestCookies cookies = useSSL ? mainHostCookies : secondaryHostCookies;
        return sendBatchRequest(domain, useSSL, cookies, batch, sessionId, itemsCount, apiKey,
                type, counterPairs, integrationId);
    }

    @Override
    public boolean sendData(byte[] data, String sessionId, int hitId, UUID correlationId,
                            CounterPair counterPairs, String integrationId) {
        Pair<String, EncryptionKey> keyPair = dataEncoder.getKeyPair();
        byte[] payload = dataEncoder.encode(data, keyPair.second);

        return sendScreenshot(payload, sessionId, hitId, keyPair.first, correlationId,
                counterPairs, integrationId);
    }

    @Override
    public boolean sendScreenshot(byte[] data, String sessionId, int hitId, String apiKey,
                                  UUID correlationId, CounterPair counterPairs, String integrationId) {
        return sendScreenshotRequest(appSettings.getMainHost(), true, mainHostCookies, data, sessionId, hitId,
                apiKey, correlationId, counterPairs, integrationId);
    }

    /**
     * Checks run in a fixed order. A 404 throws NoConfigException; -1 throws ConnectException
     * carrying the response body; any other code that is not 200 throws ConnectException. A 200
     * with a null or empty body throws NoConfigException. Only positive codes are logged as a
     * result; for example, 500 logs "result 500" and then throws "... HTTP error 500".
     */
    public final String parseResponse(HttpClient.HttpResponse response) throws ConnectException, NoConfigException {
        String body;
        int code = response.getStatusCode();
        if (code > 0) {
            LOG.log('i', "Fetch app configuration result %d", code);
        }
        if (code == 404) {
            LOG.log('w', "No application configuration for app %s", appSettings.getAppId());
            throw new NoConfigException(appSettings.getAppId());
        }
        if (code == -1) {
            LOG.log('e', "Error fetching application configuration: %s", response.getBody());
            throw new ConnectException(response.getBody());
        }
        if (code != 200) {
            LOG.log('w', "Unexpected state, response should be 200");
            throw new ConnectException("Error fetching application configuration: HTTP error " + code);
        }

        body = response.getBody();
        if (TextUtils.isEmpty(body)) {
            throw new NoConfigException(body);
        }
        return body;
    }

    /**
     * Integration id and batch cookie are written into the shared cookies before the post. The
     * node id is read from settings while building the URL, before the request is made. If
     * settings have none, this batch goes without one and the node id returned by its response is
     * stored, so later URLs include it.
     */
    public final boolean sendBatchRequest(String domain, boolean useSSL, RequestCookies cookies, byte[] payload,
                                     String sessionId, int batchCount, String apiKey, int type,
                                     CounterPair counterPairs, String integrationId) {
        cookies.setIntegrationId(integrationId);
        cookies.formatBatchCookie(sessionId, batchCount, type);
        String batchUrl = urlBuilder.buildBatchUrl(domain, appSettings.getAppId(), sessionId, appSettings.getNodeId());
        LOG.log('d', "batch url %s main host %b", batchUrl, useSSL);
        Map headers = new HashMap(this.headers);
        headers.put("X-Acme-Client-Key", apiKey);
        HttpClient.HttpResponse r = httpClient.post(batchUrl, payload, headers, cookies, counterPairs);
        if (appSettings.getNodeId() == null) {
            appSettings.setNodeId(r.getNodeId());
        }

        return r.isSuccessful();
    }

    /**
     * Formats with EventType.userEvent and type 1 ("s"), and never touches CLSDB. A CLSDB param
     * set by an earlier JSON send with isSessionConfig true is therefore still included here. No
     * group key header is sent on this path.
     */
    public final boolean sendScreenshotRequest(String domain, boolean useSSL, RequestCookies cookies,
                                          byte[] payload, String sessionId, int hitId, String apiKey, UUID correlationId,
                                          CounterPair counterPairs, String integrationId) {
        String screenshotUrl = urlBuilder.buildScreenshotUrl(domain, appSettings.getAppId(), sessionId, appSettings.getNodeId(), hitId);
        LOG.log('d', "screenshot url %s main host: %b", screenshotUrl, useSSL);
        cookies.setIntegrationId(integrationId);
        cookies.formatCookie(sessionId, hitId, EventType.userEvent, 1);
        Map headers = new HashMap(this.headers);
        headers.put("X-Acme-Client-Key", apiKey);
        if (correlationId != null) {
            headers.put("X-Acme-Correlation-UUID", correlationId.toString());
        }
        return httpClient.post(screenshotUrl, payload, headers, cookies, counterPairs).isSuccessful();
    }

    /**
     * CLSDB is set or removed on every call before formatting, with type 0 ("a"). The correlation
     * header is added only for a non-null UUID, and the group header only for a non-empty key.
     */
    public final boolean sendJsonRequest(String domain, boolean useSSL, RequestCookies cookies,
                                    byte[] payload, String sessionId, int hitId, EventType eventType, String apiKey,
                                    UUID correlationId, String groupKey, CounterPair counterPairs, String integrationId,
                                    boolean isSessionConfig) {
        cookies.setIntegrationId(integrationId);
        cookies.setDbFlag(isSessionConfig);
        cookies.formatCookie(sessionId, hitId, eventType, 0);
        String jsonUrl = urlBuilder.buildJsonUrl(domain, appSettings.getAppId(), sessionId, appSettings.getNodeId(), hitId);
        LOG.log('d', "Json url %s is main host %b", jsonUrl, useSSL);
        Map headers = new HashMap(this.headers);
        headers.put("X-Acme-Client-Key", apiKey);
        if (correlationId != null) {
            headers.put("X-Acme-Correlation-UUID", correlationId.toString());
        }
        if (!TextUtils.isEmpty(groupKey)) {
            headers.put("X-Acme-Group-Key", groupKey);
        }
        return httpClient.post(jsonUrl, payload, headers, cookies, counterPairs).isSuccessful();
    }

    /**
     * Only the main-host params receive CUID, so secondary-host batches never carry it. If reading
     * the value throws JSONException, it is logged and any earlier CUID in the params stays as it
     * was.
     */
    public final void addUserCookie() {
        if (appSettings.getUserProperties().has("CUID")) {
            try {
                String cuid = appSettings.getUserProperties().getString("CUID");
                RequestCookies.getParams(mainHostCookies).put("CUID", cuid);
                LOG.log('d', "put cookie %s=%s", "CUID", cuid);
            } catch (JSONException e) {
                LOG.logException('e', "failed add user id into cookie", e);
            }
        }
    }

    /**
     * Uses the config host when one is set and falls back to the main host when it is null;
     * getKeyConfigUrl follows the same rule.
     */
    public final String getConfigUrl() {
        String domain = appSettings.getConfigHost();
        if (domain == null) {
            domain = appSettings.getMainHost();
        }

        return urlBuilder.buildConfigUrl(domain, appSettings.getAppId());
    }

    public final String getKeyConfigUrl() {
        String domain = appSettings.getConfigHost();
        if (domain == null) {
            domain = appSettings.getMainHost();
        }

        return urlBuilder.buildKeyConfigUrl(domain, appSettings.getAppId());
    }

    @Override
    public String fetchKeyConfiguration() throws ConnectException, NoConfigException {
        String url = getKeyConfigUrl();
        LOG.log('d', "Key Config Url %s", url);
        mainHostCookies.formatCookie(appSettings.getSessionId(), 0, EventType.configuration, 3);
        HttpClient.HttpResponse response = httpClient.get(url, mainHostCookies, null);
        return parseResponse(response);
    }

    /**
     * Holds one host's cookie state: a params map that setIntegrationId, setDbFlag and
     * addUserCookie grow or shrink, and cookieHeader, the last formatted string that value()
     * returns. A format call must come before each send, since value() returns whatever was
     * formatted last, even for a different request.
     */
    public static class RequestCookies implements HttpClient.RequestHeaders {
        public static final String[] TYPES;

        static {
            // Indexed by the type argument of formatCookie and formatBatchCookie; an index outside
            // 0 to 3 throws ArrayIndexOutOfBoundsException.
            TYPES = new String[]{
                    "a", // json
                    "s", // screenshot
                    "c", // app configuration
                    "d" // key configuration
            };
        }

        public String cookieHeader;
        public String sessionKey;
        public final String appId;
        public final Map params;
        public final boolean compressed;

        /**
         * A null map is treated as empty, so params is never null.
         */
        public RequestCookies(String appId, Map otherParams, boolean compressed) {
            this.appId = appId;
            if (otherParams == null) {
                otherParams = Collections.emptyMap();
            }
            params = new HashMap(otherParams);
            this.compressed = compressed;
        }

        /**
         * Returns the live map, not a copy, so puts made through it show up in the next formatted
         * cookie.
         */
        public static Map getParams(RequestCookies cookies) {
            return cookies.params;
        }

        @Override
        public String getSessionKey() {
            return sessionKey;
        }

        /**
         * Example: session S, app A, hit 5, type 1 and params {CUID=u} give "_cls_s=S; CLSAPPID=A;
         * CLSMOBILESID=S; CLSHITID=5; CLSEVENT=<event>;CLSTYPE=s;CUID=u".
         */
        public void formatCookie(String sessionId, int hitId, EventType eventType, int type) {
            if (eventType == EventType.clickMap) {
                eventType = EventType.userEvent; // clickMap events are sent as user events
            }
            // The extra params follow a ';' only when the map is non-empty, so an empty map leaves
            // no trailing separator.
            final String cookie = hasExtraParams() ?
                    String.format(Locale.US, "_cls_s=%s; CLSAPPID=%s; CLSMOBILESID=%s; CLSHITID=%d; CLSEVENT=%s;CLSTYPE=%s;%s",
                            sessionId, appId, sessionId, hitId, eventType, TYPES[type], extraParams()) :
                    String.format(Locale.US, "_cls_s=%s; CLSAPPID=%s; CLSMOBILESID=%s; CLSHITID=%d; CLSEVENT=%s;CLSTYPE=%s",
                            sessionId, appId, sessionId, hitId, eventType, TYPES[type]);

            this.cookieHeader = cookie;
        }

        /**
         * Each call decides CLSDB afresh: true writes "1", and false drops any value left from
         * before.
         */
        public void setDbFlag(boolean isSessionConfig) {
            if (isSessionConfig) {
                params.put("CLSDB", "1");
            } else if (params.containsKey("CLSDB")) {
                params.remove("CLSDB");
            }
        }

        /**
         * A null id leaves any earlier CLSINTEGRID in place, so it keeps being sent.
         */
        public void setIntegrationId(String integrationId) {
            if (integrationId != null) {
                params.put("CLSINTEGRID", integrationId);
            }
        }

        // Joins the params as "key=value" pairs (or just "key" when the value is empty), separated by ';'
        public final String extraParams() {
            StringBuilder builder = new StringBuilder();
            for (Object o : params.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                Object value = TextUtils.isEmpty((CharSequence) entry.getValue()) ? entry.getKey() : entry.getValue();
                if (!TextUtils.isEmpty((CharSequence) entry.getValue())) {
                    builder.append((String) entry.getKey());
                    builder.append('=');
                    value = entry.getValue();
                }
                builder.append((String) value);
                builder.append(';');
            }
            // Drops the final ';' appended by the loop. For example, {CUID=u, X=""} yields
            // "CUID=u;X", in HashMap iteration order, and an empty map yields "".
            if (builder.length() > 0) {
                builder.setLength(builder.length() - 1);
            }
            return builder.toString();
        }

        public final boolean hasExtraParams() {
            return !params.isEmpty();
        }

        @Override
        public String value() {
            return cookieHeader;
        }

        @Override
        public boolean isCompressed() {
            return compressed;
        }

        /**
         * Uses a different field order from formatCookie, with no hit id or event, CLSBATCH
         * holding the item count and a fixed CLSVER=3. For example, app A, session S, type 1,
         * count 4 and no params give
         * "CLSAPPID=A;CLSMOBILESID=S;_cls_s=S;CLSTYPE=s;CLSBATCH=4;CLSVER=3".
         */
        public void formatBatchCookie(String sessionId, int itemsCount, int type) {
            String cookieHeader = hasExtraParams() ?
                    String.format(Locale.US, "CLSAPPID=%s;CLSMOBILESID=%s;_cls_s=%s;CLSTYPE=%s;CLSBATCH=%d;CLSVER=3;%s",
                            appId, sessionId, sessionId, TYPES[type], itemsCount, extraParams()) :
                    String.format(Locale.US, "CLSAPPID=%s;CLSMOBILESID=%s;_cls_s=%s;CLSTYPE=%s;CLSBATCH=%d;CLSVER=3",
                            appId, sessionId, sessionId, TYPES[type], itemsCount);

            this.cookieHeader = cookieHeader;
        }
    }
}
