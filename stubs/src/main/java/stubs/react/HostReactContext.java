/*
 * No JavaScript runtime stands behind this context: what reaches JavaScript is only recorded, and
 * views resolve only once they are registered here.
 */
package stubs.react;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaScriptContextHolder;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.OnBatchCompleteListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.turbomodule.core.interfaces.CallInvokerHolder;
import com.facebook.react.uimanager.common.UIManagerType;
import com.facebook.react.uimanager.common.ViewUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the ReactApplicationContext that a React Native host (ReactHost with its
 * JavaScript runtime) gives to native modules, in the new architecture's bridgeless form. It keeps
 * the device events sent to JavaScript ({@link #deviceEvents}), looks up the native modules added
 * to it (the legacy UI manager, {@link HostUIManagerModule}, is one), gives the Fabric UI manager
 * ({@link HostFabricUIManager}), and resolves React tags to the views registered with
 * {@link #registerView}: odd tags through the legacy UI manager, even tags through Fabric, as
 * React Native numbers them.
 */
public class HostReactContext extends ReactApplicationContext {

    /** One device event as JavaScript would receive it. */
    public static class DeviceEvent {
        public final String name;
        public final Object data;

        DeviceEvent(String name, Object data) {
            this.name = name;
            this.data = data;
        }

        /** The payload as plain Java values (maps and lists), as JS would see it. */
        public Object value() {
            if (data instanceof ReadableMap) {
                return ((ReadableMap) data).toHashMap();
            } else if (data instanceof ReadableArray) {
                return ((ReadableArray) data).toArrayList();
            }
            return data;
        }

        @Override
        public String toString() {
            return name + " " + value();
        }
    }

    private volatile WeakReference<Activity> currentActivity = new WeakReference<>(null);
    public final List<DeviceEvent> deviceEvents = new CopyOnWriteArrayList<>();
    private final List<NativeModule> nativeModules = new CopyOnWriteArrayList<>();
    private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
            (name, data) -> deviceEvents.add(new DeviceEvent(name, data));
    public final HostUIManagerModule uiManagerModule;
    public final HostFabricUIManager fabricUIManager;

    public HostReactContext(Context base) {
        super(base);
        uiManagerModule = new HostUIManagerModule(this);
        fabricUIManager = new HostFabricUIManager(this);
        nativeModules.add(uiManagerModule);
    }

    /**
     * The activity shown, as the host tells its context when an activity resumes; React Native's
     * frame-driven UI work, which its onHostResume starts, does not run here (it needs vsync).
     */
    public void setCurrentActivity(Activity activity) {
        // Only stores the activity; unlike ReactContext's onHostResume, it notifies no lifecycle
        // listener.
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    @Override
    public boolean hasCurrentActivity() {
        return getCurrentActivity() != null;
    }

    public void addNativeModule(NativeModule module) {
        nativeModules.add(module);
    }

    /** Gives a view its React tag, as the renderer does when it mounts the view. */
    public void registerView(int reactTag, View view) {
        if (ViewUtil.getUIManagerType(reactTag) == UIManagerType.FABRIC) {
            fabricUIManager.register(reactTag, view);
        } else {
            uiManagerModule.register(reactTag, view);
        }
    }

    /** Ends a batch of JS calls: the native modules that wait for it (the UI manager) run. */
    public void onBatchComplete() {
        for (NativeModule module : nativeModules) {
            if (module instanceof OnBatchCompleteListener) {
                ((OnBatchCompleteListener) module).onBatchComplete();
            }
        }
    }

    @Override
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        if (jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            return jsInterface.cast(emitter);
        }
        // The emitter of emitDeviceEvent, which React Native's own modules (networking) use.
        if (jsInterface == ReactContext.RCTDeviceEventEmitter.class) {
            return jsInterface.cast((ReactContext.RCTDeviceEventEmitter) emitter::emit);
        }
        // Any other JS module throws here, where React Native's bridgeless context would return a
        // proxy that calls into JavaScript.
        throw new IllegalArgumentException("No JS module " + jsInterface.getName() + " in this host");
    }

    @Override
    public <T extends NativeModule> boolean hasNativeModule(Class<T> nativeModuleInterface) {
        return getNativeModule(nativeModuleInterface) != null;
    }

    @Override
    public Collection<NativeModule> getNativeModules() {
        return new ArrayList<>(nativeModules);
    }

    @Override
    public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
        for (NativeModule module : nativeModules) {
            if (nativeModuleInterface.isInstance(module)) {
                return nativeModuleInterface.cast(module);
            }
        }
        return null;
    }

    @Override
    public NativeModule getNativeModule(String moduleName) {
        for (NativeModule module : nativeModules) {
            if (module.getName().equals(moduleName)) {
                return module;
            }
        }
        return null;
    }

    @Override
    public CatalystInstance getCatalystInstance() {
        throw new UnsupportedOperationException("A bridgeless host has no CatalystInstance");
    }

    @Override
    public boolean hasActiveCatalystInstance() {
        return false;
    }

    @Override
    public boolean hasActiveReactInstance() {
        return true;
    }

    @Override
    public boolean hasCatalystInstance() {
        return false;
    }

    @Override
    public boolean hasReactInstance() {
        return true;
    }

    @Override
    public void destroy() {
        nativeModules.clear();
    }

    @Override
    public void handleException(Exception e) {
        throw new RuntimeException(e);
    }

    @Override
    public boolean isBridgeless() {
        return true;
    }

    @Override
    public JavaScriptContextHolder getJavaScriptContextHolder() {
        // Null here because no JS runtime exists, where React Native's bridgeless context returns
        // its runtime's holder.
        return null;
    }

    @Override
    public CallInvokerHolder getJSCallInvokerHolder() {
        return null;
    }

    @Override
    public UIManager getFabricUIManager() {
        return fabricUIManager;
    }

    @Override
    public String getSourceURL() {
        return null;
    }

    @Override
    public void registerSegment(int segmentId, String path, Callback callback) {
        throw new UnsupportedOperationException("No JS bundle segments in this host");
    }
}
