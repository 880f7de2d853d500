/*
 * Holds the app's settings in mutable fields guarded by the instance lock. They are filled first
 * by createProvider or by unparcelling, and later by the server's answers: node id, clse, the
 * additional report URL and tokens. writeToParcel and CREATOR carry every field across processes
 * in one fixed order.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The running app's settings (service 26) as the plug-in's settings give them: app id, the
 * collection server's URL (main host; also the configuration host unless "configUrl" names one),
 * the additional report URL as secondary host, the user's CUID, and the session id; it keeps the
 * tokens the server answers with as the hosts' cookies. It travels to the SDK's service as a
 * Parcelable.
 */
public class TokenSink implements AppSettingsProvider, Parcelable {
    /**
     * appId, mainHost and configHost are read without the lock; the code here assigns them only
     * while the object is being built.
     */
    public String appId;
    public String sessionId;
    public String mainHost;
    public String secondaryHost;
    public String configHost;
    public String nodeId;
    public String clse;
    public String userProperties;
    /**
     * Final and never handed out directly; every read and write goes through synchronized methods.
     */
    public final Map<String, String> mainHostCookies = new HashMap<>();
    public final Map<String, String> secondaryHostCookies = new HashMap<>();
    public Map<String, Object> metadata;

    public TokenSink() {
    }

    /** The settings of the plug-in's settings store for the session. */
    public static AppSettingsProvider createProvider(ConfigMap config, String sessionId) {
        TokenSink sink = new TokenSink();
        sink.appId = (String) config.getMetadata("appid");
        sink.mainHost = (String) config.getMetadata("url");
        sink.configHost = (String) config.getMetadataOrDefault("configUrl", null);
        sink.sessionId = sessionId;
        JSONObject user = new JSONObject();
        try {
            // putOpt drops a null value, so a null CUID leaves the stored text "{}". Its
            // JSONException is rethrown unchecked, as an IllegalStateException.
            user.putOpt("CUID", config.getMetadata("CUID"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        sink.userProperties = user.toString();
        Object versions = config.getMetadata("pluginVersions");
        // Copied into a new HashMap, so later changes to the config's map don't reach this object;
        // anything other than a Map leaves metadata null.
        sink.metadata = versions instanceof Map ? new HashMap<>((Map<String, Object>) versions) : null;
        return sink;
    }

    public synchronized void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /** Keeps a session id made on demand as the session's. */
    public void saveSessionId(String sessionId) {
        setSessionId(sessionId);
    }

    /** Tokens handed to the SDK's token listener (service 15). */
    public void applyConfigMap(Map tokens, boolean primary) {
        updateTokens(tokens, primary);
    }

    @Override
    public String getAppId() {
        return appId;
    }

    @Override
    public synchronized String getSessionId() {
        return sessionId;
    }

    @Override
    public String getMainHost() {
        return mainHost;
    }

    /** The additional report URL when one is set, else the main host. */
    @Override
    public synchronized String getSecondaryHost() {
        // Before setAdditionalReportUrl is called, or after it is given null, this returns the
        // main host.
        return secondaryHost != null ? secondaryHost : mainHost;
    }

    @Override
    public String getConfigHost() {
        return configHost;
    }

    @Override
    public synchronized Map getMainHostCookies() {
        // Returns a copy, so callers can read or iterate it without the lock while tokens are
        // merged concurrently.
        return new HashMap<>(mainHostCookies);
    }

    @Override
    public synchronized Map getSecondaryHostCookies() {
        return new HashMap<>(secondaryHostCookies);
    }

    @Override
    public synchronized String getNodeId() {
        return nodeId;
    }

    @Override
    public synchronized void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    @Override
    public JSONObject getUserProperties() {
        try {
            // Parses the stored text on each call, so every caller gets its own object; text that
            // doesn't parse yields an empty object.
            return new JSONObject(userProperties);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    @Override
    public Map getMetadata() {
        return metadata;
    }

    /** What the upload transport is built from: the app and its hosts. */
    @Override
    public synchronized Object getSettings() {
        return Arrays.asList(appId, mainHost, getSecondaryHost(), configHost);
    }

    @Override
    public synchronized void setAdditionalReportUrl(String url) {
        secondaryHost = url;
    }

    @Override
    public synchronized void setClse(String clse) {
        this.clse = clse;
    }

    public synchronized String getClse() {
        return clse;
    }

    @Override
    public synchronized void updateTokens(Map tokens, boolean primary) {
        // A null map is ignored. putAll overwrites tokens that have the same name and keeps the
        // rest, so cookies only accumulate.
        if (tokens != null) {
            (primary ? mainHostCookies : secondaryHostCookies).putAll(tokens);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in createFromParcel exactly; a field
        // added in one place needs the same position in the other.
        dest.writeString(appId);
        dest.writeString(sessionId);
        dest.writeString(mainHost);
        // The raw field is written, not getSecondaryHost's fallback, so a null survives and the
        // fallback still applies after unparcelling.
        dest.writeString(secondaryHost);
        dest.writeString(configHost);
        dest.writeString(nodeId);
        dest.writeString(clse);
        dest.writeString(userProperties);
        dest.writeMap(mainHostCookies);
        dest.writeMap(secondaryHostCookies);
        dest.writeMap(metadata);
    }

    public static final Creator<TokenSink> CREATOR = new Creator<TokenSink>() {
        @Override
        public TokenSink createFromParcel(Parcel in) {
            TokenSink sink = new TokenSink();
            sink.appId = in.readString();
            sink.sessionId = in.readString();
            sink.mainHost = in.readString();
            sink.secondaryHost = in.readString();
            sink.configHost = in.readString();
            sink.nodeId = in.readString();
            sink.clse = in.readString();
            sink.userProperties = in.readString();
            ClassLoader loader = TokenSink.class.getClassLoader();
            in.readMap(sink.mainHostCookies, loader);
            in.readMap(sink.secondaryHostCookies, loader);
            Map<String, Object> metadata = new HashMap<>();
            in.readMap(metadata, loader);
            // An empty map comes back as null, so after unparcelling getMetadata never returns an
            // empty map.
            sink.metadata = metadata.isEmpty() ? null : metadata;
            return sink;
        }

        @Override
        public TokenSink[] newArray(int size) {
            return new TokenSink[size];
        }
    };
}
