/*
 * Bridges JavaScript calls to the static FlushListenerHolder session API and sends session
 * lifecycle callbacks back to JavaScript as device events, under the module name "Storyboard".
 * start builds a SessionConfig from the JS arguments, registers this module as the session
 * listener and starts the session. The SessionListener callbacks then wrap their data under
 * "message" and pass it to sendEvent, which emits only while JS has registered listeners through
 * addListener. Methods that target a view take a React view tag and go through
 * resolveViewAndExecute, which finds the native View under either the legacy or the Fabric UI
 * manager and runs the action later. The constructor also installs an OkHttp client hook so that
 * JS network requests pass the running agent's interceptor.
 */
package com.evdevel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.fabric.FabricUIManager;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.modules.network.NetworkingModule;
import com.facebook.react.modules.systeminfo.ReactNativeVersion;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerHelper;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.common.ViewUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import unnamed.AppContextHolder;
import unnamed.FlushListenerHolder;
import unnamed.ReactConverters;
import unnamed.ReactIntegration;
import unnamed.SessionAgent;
import unnamed.SessionConfig;
import unnamed.SessionListener;
import unnamed.ViewInfo;

/**
 * Implements SessionListener so that FlushListenerHolder.setSessionListener(this) in start routes
 * session callbacks into the on* methods below, and each of those becomes a JS event.
 */
public class StoryboardReactModule extends ReactContextBaseJavaModule implements SessionListener {

    /**
     * Keys looked up in ReactNativeVersion.VERSION by getReactVersion to assemble the version
     * string that setPluginParams passes as the SDK version.
     */
    private static final String REACT_VERSION_KEY_MAJOR = "major";
    private static final String REACT_VERSION_KEY_MINOR = "minor";
    private static final String REACT_VERSION_KEY_PATCH = "patch";

    private static final String TAG = "Storyboard";
    private static final String SDK_TYPE_REACT = "ReactNative";

    /**
     * Each emitted payload puts its data under this key; ClseUpdated nests a further map there.
     */
    private static final String EVENT_MESSAGE = "message";

    /**
     * Event names emitted to JS; JS subscribers must listen for these exact strings.
     */
    private static final String EVENT_CONFIGURATION_UPDATED = "ConfigurationUpdated";
    private static final String EVENT_SESSION_EXCLUDED_WITH_REASON = "SessionExcludedWithReason";
    private static final String EVENT_SESSION_FAILED_WITH_ERROR = "SessionFailedWithError";
    private static final String EVENT_SESSION_INITIALIZED = "SessionInitialized";
    private static final String EVENT_SESSION_STARTED_WITH_CONFIGURATION = "SessionStartedWithConfiguration";
    private static final String EVENT_SESSION_STOPPED = "SessionStopped";
    private static final String EVENT_SESSION_WARNING = "SessionWarning";
    private static final String EVENT_CLSE_UPDATED = "ClseUpdated";

    /**
     * Compared with ViewUtil.getUIManagerType(viewId); any other value makes
     * resolveViewAndExecute do nothing.
     */
    private static final int LEGACY_ARCH = 1;
    /**
     * The value for the new renderer, for which resolveViewAndExecute takes the FabricUIManager
     * path.
     */
    private static final int FABRIC_ARCH = 2;
    /**
     * Receives the native View once resolveViewAndExecute has resolved a React view tag.
     */
    public interface ViewAction {
        void perform(View view);
    }
    /**
     * Number of JS subscribers, raised by addListener and lowered by removeListeners; sendEvent
     * emits only while it is above zero.
     */
    private int listenerCount = 0;
    private final ReactApplicationContext reactContext;
    /**
     * Posts Fabric view lookups and their actions onto the main looper.
     */
    private Handler mainHandler;
    /**
     * Keeps the React context for session start and opt-in or opt-out, and creates the main-thread
     * handler used by the Fabric path.
     */
    public StoryboardReactModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        this.mainHandler = new Handler(Looper.getMainLooper());
        // React Native's networking builds the OkHttp client of each JS request through this hook:
        // while a session runs, its calls pass the agent's capture interceptor.
        NetworkingModule.setCustomClientBuilder(client -> {
            // The agent is read when each client is built, not when the module is constructed, so
            // a session started later still gets its interceptor, and clients built while no
            // session runs get none.
            SessionAgent agent = FlushListenerHolder.running();
            if (agent != null) {
                client.addInterceptor(agent.httpInterceptor);
            }
        });
    }

    /**
     * Returns the integer stored under key, or -1 if the value is missing, is not an Integer, or
     * the lookup throws.
     */
    private int getReactVersion(String key) {
        try {
            Object versionValue = ReactNativeVersion.VERSION.get(key);
            if (versionValue instanceof Integer)
                return (int) versionValue;
        } catch (Throwable ignored) {
        }
        return -1;
    }

    /**
     * Passes null through without converting it, so the JS success callback receives null when no
     * tokens are available.
     */
    private ReadableMap toReadableMap(Map<String, String> value) {
        return value != null ? ReactConverters.toReadableMap(value) : null;
    }

    /**
     * Reads the architecture from the view tag itself. For legacy it queues a UIBlock, which runs
     * when the UI manager flushes pending operations, and for Fabric it posts to the main looper.
     * Either way the action runs later, so callers get no result, and errors are logged rather
     * than thrown.
     */
    private void resolveViewAndExecute(final int viewId, final ViewAction action) {
            final int arch = ViewUtil.getUIManagerType(viewId);
            if (arch == LEGACY_ARCH) {
                // On the legacy path the view hierarchy is reached only inside a UIBlock, so the
                // lookup and the action are queued together.
                UIManagerModule uiManager = getReactApplicationContext().getNativeModule(UIManagerModule.class);
                if (uiManager == null) {
                    String.format("UIManager is null for viewId: %d", viewId);
                    return;
                }
                uiManager.addUIBlock(new UIBlock() {
                    @Override
                    public void execute(NativeViewHierarchyManager uiManager) {
                        // Any Throwable from resolving the view or from the action is logged so it
                        // does not propagate out of the UI block.
                        try {
                            final View foundView = uiManager.resolveView(viewId);
                            if (foundView != null) {
                                action.perform(foundView);
                            } else {
                                String.format("Could not find view with id %d", viewId);
                            }
                        } catch (Throwable ex) {
                            Log.e(TAG, String.format("Exception when trying to locate view %d", viewId), ex);
                        }
                    }
                });
            } else if (arch == FABRIC_ARCH) {
                // Asks the helper for the manager that matches the tag's type, which is
                // FABRIC_ARCH on this branch.
                UIManager uiManager = UIManagerHelper.getUIManager(getReactApplicationContext(), ViewUtil.getUIManagerType(viewId));
                if (uiManager == null) {
                    String.format("UIManager is null for viewId: %d", viewId);
                    return;
                }
                // Only a FabricUIManager is used for the lookup here; any other manager leaves the
                // action unrun.
                if (uiManager instanceof FabricUIManager) {
                    FabricUIManager fabricUIManager = (FabricUIManager)uiManager;
                    mainHandler.post(() -> {
                        try {
                            final View foundView = fabricUIManager.resolveView(viewId);
                            // On this path a view that is not found is skipped without logging.
                            if (foundView != null) {
                                action.perform(foundView);
                            }
                        } catch (Throwable ex) {
                            Log.e(TAG, "Exception while resolving view in FabricUIManager", ex);
                        }
                    });
                }
            }
        };

    /**
     * Emits through RCTDeviceEventEmitter. A null name is logged and dropped, and with no
     * registered listeners the event is discarded rather than queued, so events raised before JS
     * subscribes are lost.
     */
    private void sendEvent(String eventName, WritableMap params) {
      if (eventName == null) {
        Log.e(TAG, "Event name is null");
        return;
      }
      if (listenerCount <= 0)
          return;
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    /**
     * Tags the config as a React Native SDK with the host version, and registers ReactIntegration
     * only for 0.x releases with minor 71 or higher.
     */
    private void setPluginParams(SessionConfig.Builder config) {
        final int majorVersion = getReactVersion(REACT_VERSION_KEY_MAJOR);
        final int minorVersion = getReactVersion(REACT_VERSION_KEY_MINOR);
        final int patchVersion = getReactVersion(REACT_VERSION_KEY_PATCH);
        // For example, versions 0, 72 and 4 give "0.72.4"; a failed lookup appears as -1.
        final String sdkVersion = String.format("%s.%s.%s", majorVersion, minorVersion, patchVersion);

        config.setSdkType(SDK_TYPE_REACT)
                .setSdkVersion(sdkVersion);
        // For example, 0.70 skips the plugin and 0.73 registers it; a major of 1 or more, or a
        // failed major or minor lookup (-1), also skips it.
        if (majorVersion == 0 && minorVersion >= 71) {
            try {
                // accessing the class here throws if it is unavailable
                final int minSdkVersionMinor = ReactIntegration.MIN_SDK_VERSION_MINOR;
                // Any Throwable here, including class-loading errors, is swallowed, so start goes
                // on without the plugin.
                config.registerPlugin(ReactIntegration.class);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Builds and starts a session from JS arguments; any Exception while building or starting is
     * logged, the session is not started, and nothing is reported back to JS.
     */
    @ReactMethod
    public void start(String projectKey, String appId, boolean enableAudio, boolean enableVideo, ReadableArray exclusionScreens, boolean enableCrashReporting, int samplingRatio, String commandId) {
        try {
            SessionConfig.Builder builder = SessionConfig.Builder.create();
      // Uses the React context's application context, falling back to AppContextHolder.getAppContext() when either
      // the React context or its application context is null.
      Context ctx = reactContext != null ? reactContext.getApplicationContext() : null;
      ctx = ctx != null ? ctx : AppContextHolder.getAppContext();
            builder.setProjectKey(projectKey)
                    .setAppId(appId)
                    .setActivity(getCurrentActivity())
              .setContext(ctx);
            // Sets the SDK type, the version and the optional plugin before the optional features
            // below.
            setPluginParams(builder);
            // A non-null commandId becomes the config's tag.
            if (commandId != null) {
              builder.setTag(commandId);
            }
            if (enableAudio) {
                builder.enableAudio();
            }
            if (enableVideo) {
                builder.enableVideo();
            }

            // Keeps only string entries; an empty result leaves the excluded screens unset.
            final List<String> exclusions = convertArrayToStrList(exclusionScreens);
            if (!exclusions.isEmpty()) {
                builder.setExcludedScreens(exclusions);
            }
            if (enableCrashReporting) {
                builder.enableCrashReporting();
            }
            builder.setSampleRate(samplingRatio);

            // The listener is registered before start so that callbacks fired during start reach
            // this module.
            FlushListenerHolder.setSessionListener(this);
            FlushListenerHolder.start(builder.build());
        } catch (Exception e) {
            Log.e(TAG, "Exception starting Storyboard SDK session recording aborted",e);
        }
    }

    /**
     * Exceptions from stopping are swallowed, and JS gets no indication of them.
     */
    @ReactMethod
    public void stop() {
      try {
            FlushListenerHolder.stop();
      } catch (Exception ignored) {
      }
    }

    /**
     * Uses the same context fallback as start: the application context, else AppContextHolder's.
     */
    @ReactMethod
    public void optIn() {
        final Context ctx = reactContext != null ? reactContext.getApplicationContext() : null;
        FlushListenerHolder.optIn(ctx != null ? ctx : AppContextHolder.getAppContext());
    }

    @ReactMethod
    public void optOut() {
        final Context ctx = reactContext != null ? reactContext.getApplicationContext() : null;
        FlushListenerHolder.optOut(ctx != null ? ctx : AppContextHolder.getAppContext());
    }

    /**
     * The delay is passed unchanged, and exceptions are swallowed.
     */
    @ReactMethod
    public void startScreenWithDelay(String screenName, int delay) {
      try {
        FlushListenerHolder.startScreenWithDelay(screenName, delay);
      } catch (Exception ignored) {
      }
    }

    /**
     * Unlike startScreenWithDelay, this method and the other screen calls below catch nothing, so
     * their exceptions reach the bridge.
     */
    @ReactMethod
    public void notifyScreenLoadBegin(String screenName) {
      FlushListenerHolder.beginScreenLoad(screenName);
    }

    @ReactMethod
    public void notifyScreenLoaded(String screenName) {
        FlushListenerHolder.screenLoaded(screenName);
    }

    @ReactMethod
    public void startScreen(String screenName) {
      FlushListenerHolder.startScreen(screenName);
    }

    @ReactMethod
    public void notifyScreenUnload(String screenName) {
      FlushListenerHolder.screenUnload(screenName);
    }

    @ReactMethod
    public void endScreen() {
      FlushListenerHolder.endScreen();
    }

    /**
     * Replaces the holder's clse listener with one that emits ClseUpdated carrying {message:
     * {clse: value}}, mapping a null value to an empty string. onSessionStarted calls this, so
     * each started session binds it again.
     */
    @ReactMethod
    public void setClseUpdateListener() {
      FlushListenerHolder.setClseUpdateListener(new Consumer<String>() {
              @Override
              public void accept(String s) {
                      WritableMap payload = Arguments.createMap();
                      WritableMap message = Arguments.createMap();
                      message.putString("clse", s == null ? "" : s);
                      payload.putMap(EVENT_MESSAGE, message);
                      sendEvent(EVENT_CLSE_UPDATED, payload);
              }
      });
    }

    /**
     * Invokes exactly one callback: success with the id, or error when the holder returns null.
     */
    @ReactMethod
    public void sessionId(Callback successCallback, Callback errorCallback) {
        final String sessionId = FlushListenerHolder.getSessionId();
        if (sessionId != null)
            successCallback.invoke(sessionId);
        else
            errorCallback.invoke("error retrieving session id");
    }

    /**
     * Matches the type after lowercasing it, so "AppsFlyer" reads token set 0 and "Crashlytics"
     * reads set 1; a null, empty or unknown type calls the error callback.
     */
    @ReactMethod
    public void integrationTokens(String type, final Callback successCallback, final Callback errorCallback) {
        if (type != null && !type.isEmpty()) {
            switch (type.toLowerCase()) {
                case "crashlytics":
                    successCallback.invoke(toReadableMap(FlushListenerHolder.getIntegrationTokens(1)));
                    break;
                case "appsflyer":
                    successCallback.invoke(toReadableMap(FlushListenerHolder.getIntegrationTokens(0)));
                    break;
                default:
                    errorCallback.invoke("integrationTokens must have a valid integration type parameter");
                    break;
            }
        } else {
            errorCallback.invoke("integrationTokens must have a valid integration type parameter");
        }
    }

    /**
     * Uses the same type mapping as integrationTokens and passes the ready flag to the success
     * callback.
     */
    @ReactMethod
    public void isIntegrationTokensReady(String type, final Callback successCallback, final Callback errorCallback) {
        if (type != null && !type.isEmpty()) {
            switch (type.toLowerCase()) {
                case "crashlytics":
                    successCallback.invoke(FlushListenerHolder.isIntegrationTokensReady(1));
                    break;
                case "appsflyer":
                    successCallback.invoke(FlushListenerHolder.isIntegrationTokensReady(0));
                    break;
                default:
                    errorCallback.invoke("isIntegrationTokensReady must have a valid integration type parameter");
                    break;
            }
        } else {
            errorCallback.invoke("isIntegrationTokensReady must have a valid integration type parameter");
        }
    }

    @ReactMethod
    public void pauseSession() { FlushListenerHolder.pauseSession(); }

    @ReactMethod
    public void resumeSession() { FlushListenerHolder.resumeSession(); }

    @ReactMethod
    public void setViewAsSensitive(int viewId, final ReadableMap params) {
        resolveViewAndExecute(viewId, new ViewAction() {
            @Override
            public void perform(View view) {
                final ViewInfo.Builder viewInfoBuilder = ViewInfo.builder();
                if (params != null) {
                    if (params.hasKey("touchMode")) {
                        try {
                            // touchMode must match an enum constant name exactly; an unknown name
                            // is logged and the mode is left unset, while the other options still
                            // apply.
                            final ViewInfo.TouchMode touchMode = ViewInfo.TouchMode.valueOf(params.getString("touchMode"));
                            viewInfoBuilder.setTouchMode(touchMode);
                        } catch (IllegalArgumentException ex) {
                            Log.e(TAG, "Failed to parse VisibilityFlags.TouchMode", ex);
                        }
                    }
                    if (params.hasKey("omitAnalytics")) {
                        // Only true sets the flag; false leaves the builder's default.
                        if (params.getBoolean("omitAnalytics"))
                            viewInfoBuilder.setOmitAnalytics();
                    }
                }
                final ViewInfo viewInfo = viewInfoBuilder.build();
                FlushListenerHolder.applyVisibility(view, viewInfo);
            }
        });
    }

    @ReactMethod
    public void setViewTag(int viewId, final String tag) {
        resolveViewAndExecute(viewId, new ViewAction() {
            @Override
            public void perform(View view) {
                FlushListenerHolder.getViewTagger().setTag(view, tag);
            }
        });
    }

    @ReactMethod
    public void disableViewHiding(int viewId) {
        resolveViewAndExecute(viewId, new ViewAction() {
            @Override
            public void perform(View view) {
                FlushListenerHolder.disableViewHiding(view);
            }
        });
    }

    @ReactMethod
    public void trackView(int viewId) {
        resolveViewAndExecute(viewId, new ViewAction() {
            @Override
            public void perform(View view) {
                try {
                    if (view instanceof ViewGroup && !(view instanceof WebView)) {
                        final ViewGroup grp = (ViewGroup) view;
                        for (int i = 0; i < grp.getChildCount(); ++i) {
                            final View child = grp.getChildAt(i);
                            if (child instanceof WebView) {
                                view = child;
                                break;
                            }
                        }
                    }
                    ((WebView) view).getSettings().setJavaScriptEnabled(true);
                    FlushListenerHolder.trackView(view);
                } catch (Exception e) {
                    Log.e(TAG, "Exception when trying to track view " + viewId, e);
                }
            }
        });
    }

    /**
     * Invokes exactly one callback: success with the link, or error when none was created.
     */
    @ReactMethod
    public void generateSessionLink(final Callback successCallback, final Callback errorCallback) {
        final String sessionLink = FlushListenerHolder.generateSessionLink();
        if (sessionLink != null)
            successCallback.invoke(sessionLink);
        else
            errorCallback.invoke("error creating session link");
    }

    /**
     * Converts the JS map with ReactConverters when one is given, otherwise reports with null
     * attributes; exceptions are swallowed.
     */
    @ReactMethod
    public void reportEvent(String eventName, ReadableMap rdmap) {
        try {
            Map<String, Object> map = null;
            if (rdmap != null) {
                map = ReactConverters.toMap(rdmap);
            }
            FlushListenerHolder.reportEvent(eventName, map);
        } catch (Exception ignored) {
        }
    }

    /**
     * React Native's event emitter calls this when JS subscribes; the event name is ignored, so
     * one count covers all events.
     */
    @ReactMethod
    public void addListener(String eventName) {
      listenerCount++;
    }

    /**
     * Subtracts the number of subscriptions that JS reports as removed.
     */
    @ReactMethod
    public void removeListeners(Integer count) {
      listenerCount-=count;
    }

    /**
     * Skips entries that are not strings; for example ["Home", 3, null, "Cart"] yields [Home,
     * Cart].
     */
    public List<String> convertArrayToStrList(ReadableArray readableArray) {
        List<String> arrList = new ArrayList<>();
        for (int i = 0; i < readableArray.size(); i ++) {
            if (readableArray.getType(i) == ReadableType.String) {
                arrList.add(readableArray.getString(i));
            }
        }
        return arrList;
    }

    @NonNull
    @Override
    public String getName() {
        // JS finds this module under this name in NativeModules.
        return "Storyboard";
    }

    @Override
    public void onConfigurationUpdated(@NonNull Map<String, Object> config) {
        WritableMap payload = Arguments.createMap();
        payload.putString(EVENT_MESSAGE, config.toString());
        sendEvent(EVENT_CONFIGURATION_UPDATED, payload);
    }

    @Override
    public void onSessionExcluded(@Nullable String exclusionDescriptor, @NonNull Map<String, Object> metadata) {
        WritableMap payload = Arguments.createMap();
        WritableArray arr = Arguments.createArray();
        arr.pushString(exclusionDescriptor);
        arr.pushMap(Arguments.makeNativeMap(metadata));
        payload.putArray(EVENT_MESSAGE, arr);
        sendEvent(EVENT_SESSION_EXCLUDED_WITH_REASON, payload);
    }

    @Override
    public void onSessionFailed(@NonNull Throwable reason) {
        WritableMap payload = Arguments.createMap();
        payload.putString(EVENT_MESSAGE, reason.toString());
        sendEvent(EVENT_SESSION_FAILED_WITH_ERROR, payload);
    }

    @Override
    public void onSessionInitialized() {
        WritableMap payload = Arguments.createMap();
        payload.putString(EVENT_MESSAGE, EVENT_SESSION_INITIALIZED);
        sendEvent(EVENT_SESSION_INITIALIZED, payload);
    }

    @Override
    public void onSessionStarted(@NonNull Map<String, Object> config) {
        setClseUpdateListener();
        WritableMap payload = Arguments.createMap();
        payload.putString(EVENT_MESSAGE, config.toString());
        sendEvent(EVENT_SESSION_STARTED_WITH_CONFIGURATION, payload);
    }

    @Override
    public void onSessionStopped() {
        WritableMap payload = Arguments.createMap();
        payload.putString(EVENT_MESSAGE, "Session Stopped");
        sendEvent(EVENT_SESSION_STOPPED, payload);
    }

    @Override
    public void onSessionWarning(@NonNull String warning) {
        WritableMap payload = Arguments.createMap();
        payload.putString(EVENT_MESSAGE, warning);
        sendEvent(EVENT_SESSION_WARNING, payload);
    }
}
