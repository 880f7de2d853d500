/*
 * Collects start options through the Builder and turns them into AgentOptions. Keyed settings go
 * into a plug-in map that is passed to the superclass, while the activity, tag, flags and plug-in
 * classes stay as fields. Every keyed setter goes through put, which skips null values. build
 * copies the map and the list, so changing the builder later does not change a built config.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the React Native module starts a session with: the agent's start options, whose plug-in
 * settings carry the project key (the collection "url"), "appid", "pluginType" and
 * "frameWorkVersion" (the SDK type and version), "screensToExclude" and "monitorSessionRatio"
 * (the sample rate, 0-100). The activity, tag, audio, video and crash-reporting choices and the
 * registered plug-ins are kept as they were given.
 */
public class SessionConfig extends AgentOptions {
    public final Activity activity;
    public final String tag;
    public final boolean audio;
    public final boolean video;
    public final boolean crashReporting;
    public final List<Class<?>> plugins;

    public SessionConfig(Builder builder) {
        // The first map is passed empty and the last argument null; only the plug-in map is filled
        // from the builder.
        super(builder.context, new HashMap<>(), new HashMap<>(builder.pluginInfo), null);
        this.activity = builder.activity;
        this.tag = builder.tag;
        this.audio = builder.audio;
        this.video = builder.video;
        this.crashReporting = builder.crashReporting;
        this.plugins = new ArrayList<>(builder.plugins);
    }

    /** Fluent builder; a null value leaves its setting out, so the manifest's meta-data holds. */
    public static class Builder {
        public final Map<String, Object> pluginInfo = new HashMap<>();
        public final List<Class<?>> plugins = new ArrayList<>();
        public Context context;
        public Activity activity;
        public String tag;
        public boolean audio;
        public boolean video;
        public boolean crashReporting;

        public static Builder create() {
            return new Builder();
        }

        public final Builder put(String key, Object value) {
            // A null value leaves any earlier value for the key in place instead of removing it:
            // setAppId("a") then setAppId(null) keeps "a".
            if (value != null) {
                pluginInfo.put(key, value);
            }
            return this;
        }

        public Builder setProjectKey(String projectKey) {
            return put("url", projectKey);
        }

        public Builder setAppId(String appId) {
            return put("appid", appId);
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setSdkType(String sdkType) {
            return put("pluginType", sdkType);
        }

        public Builder setSdkVersion(String sdkVersion) {
            return put("frameWorkVersion", sdkVersion);
        }

        public Builder registerPlugin(Class<?> plugin) {
            // Duplicates are kept, so a class registered twice is listed twice.
            plugins.add(plugin);
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * The boolean options can only be switched on; they start false.
         */
        public Builder enableAudio() {
            this.audio = true;
            return this;
        }

        public Builder enableVideo() {
            this.video = true;
            return this;
        }

        public Builder setExcludedScreens(List<String> screens) {
            // The list is copied, so later changes to the caller's list are not seen; a null list
            // throws NullPointerException.
            return put("screensToExclude", new ArrayList<>(screens));
        }

        public Builder enableCrashReporting() {
            this.crashReporting = true;
            return this;
        }

        public Builder setSampleRate(int sampleRate) {
            // The int is boxed, so it is never null and is always stored; its range is not checked
            // here.
            return put("monitorSessionRatio", sampleRate);
        }

        public SessionConfig build() {
            return new SessionConfig(this);
        }
    }
}
