/*
 * Carries the start-up inputs in one object. Both maps are kept as given rather than copied, and a
 * null map becomes a new empty HashMap, so getOptions and getPluginInfo never return null.
 */
package unnamed;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * What the host app starts the agent with: its context, the start options, the plug-in's settings
 * (url, appid, pluginType, frameWorkVersion, CUID, configPath ..., which come before the SDK
 * service's manifest meta-data) and, for Jetpack Compose, the toolkit bridge.
 */
public class AgentOptions {
    public final Context context;
    public final Map<String, Object> options;
    public final Map<String, Object> pluginInfo;
    public final ViewFinder composeConfig;

    /**
     * context and composeConfig are stored as given, including null.
     */
    public AgentOptions(Context context, Map<String, Object> options, Map<String, Object> pluginInfo, ViewFinder composeConfig) {
        this.context = context;
        this.options = options != null ? options : new HashMap<>();
        this.pluginInfo = pluginInfo != null ? pluginInfo : new HashMap<>();
        this.composeConfig = composeConfig;
    }

    public Context getContext() {
        return context;
    }

    public Map<String, Object> getOptions() {
        return options;
    }

    public Map<String, Object> getPluginInfo() {
        return pluginInfo;
    }

    /** Null without Jetpack Compose. */
    public ViewFinder getComposeConfig() {
        return composeConfig;
    }
}
