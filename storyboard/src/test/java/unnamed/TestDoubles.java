/*
 * Builds the collaborators that the tests hand to the classes under test. Most are
 * java.lang.reflect.Proxy instances whose single handler answers every interface method by its
 * name, backed by a map or list that the caller keeps and inspects afterwards. The recorders
 * (eventSink, collector, tokens, sessionRecorder) only append what they receive, so the caller's
 * collection is the test's record of what happened. services wires real and proxied services into
 * one integer-keyed map and exposes it through a ServiceLocator that reads the map on every
 * lookup, so entries put later are still visible through it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.os.Parcelable;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/** Stand-ins for the agent's parts that the configuration classes are handed. */
final class TestDoubles {

    /** A plug-in settings store over the map; "processName" and "remoteProcess" answer the process questions. */
    static ConfigMap pluginStore(Map<String, Object> values) {
        // Dispatch is by method name alone, so overloads of one name share a branch and each
        // branch casts the arguments it expects.
        return (ConfigMap) Proxy.newProxyInstance(ConfigMap.class.getClassLoader(), new Class[] {ConfigMap.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getMetadataOrDefault":
                    return values.getOrDefault((String) args[0], args[1]);
                case "putMetadata":
                    return values.put((String) args[0], args[1]);
                case "getProcessName":
                    return values.get("processName");
                case "isRemoteProcess":
                    // Any value other than Boolean.TRUE under "remoteProcess", including a missing
                    // key, reads as false.
                    return Boolean.TRUE.equals(values.get("remoteProcess"));
                default:
                    // Every other method is treated as a lookup keyed by its first argument.
                    return values.get((String) args[0]);
            }
        });
    }

    /** A scheduler that runs every task at once, on the calling thread (and cancels nothing). */
    static TaskScheduler immediateScheduler() {
        return (TaskScheduler) Proxy.newProxyInstance(TaskScheduler.class.getClassLoader(), new Class[] {TaskScheduler.class}, (proxy, method, args) -> {
            // Only a Runnable first argument is run, synchronously and before the call returns;
            // any other call has no effect, and every call returns null, so no handle is ever
            // given back.
            if (args[0] instanceof Runnable) {
                ((Runnable) args[0]).run();
            }
            return null;
        });
    }

    /** An event listener that keeps the events it is sent, each checked to be of the given type. */
    static EventRouter eventSink(EventRouter.EventType type, List<EventData> sent) {
        return new EventRouter() {
            @Override
            public void onEvent(EventType eventType, EventData eventData) {
                // Fails the test at once if an event of another type arrives, before it can be
                // kept.
                assertEquals(type, eventType);
                sent.add(eventData);
            }

            // Result callbacks are dropped, so nothing registered here is ever called back.
            @Override
            public void addResultCallback(EventType eventType, ResultCallback resultCallback) {
            }
        };
    }

    /** A config listener of the given types that keeps what it receives. */
    static ActivityLifecycleListener collector(Collection types, List<RemoteConfig2> received) {
        return new ActivityLifecycleListener() {
            @Override
            public Collection getConfigTypes() {
                return types;
            }

            @Override
            public void onConfig(RemoteConfig2 config) {
                received.add(config);
            }
        };
    }

    /** Application settings with the given ids. */
    static AppSettingsProvider settings(String appId, String sessionId) {
        // getAppId answers appId; every other call, whatever its name, answers sessionId.
        return (AppSettingsProvider) Proxy.newProxyInstance(AppSettingsProvider.class.getClassLoader(), new Class[] {AppSettingsProvider.class},
                (proxy, method, args) -> method.getName().equals("getAppId") ? appId : sessionId);
    }

    /**
     * Parcelable application settings read from the map by property name (getMainHost reads
     * "mainHost"); setNodeId writes "nodeId", and any other call keeps its arguments under its name.
     */
    static AppSettingsProvider settings(Map<String, Object> values) {
        return (AppSettingsProvider) Proxy.newProxyInstance(AppSettingsProvider.class.getClassLoader(), new Class[] {AppSettingsProvider.class, Parcelable.class}, (proxy, method, args) -> {
            String name = method.getName();
            // equals is identity, hashCode is the identity hash and toString shows the current
            // map, so these calls never reach the property logic below.
            if (method.getDeclaringClass() == Object.class) {
                return name.equals("equals") ? proxy == args[0] : name.equals("hashCode") ? System.identityHashCode(proxy) : "settings" + values;
            }
            // Strips the three-letter prefix and lowercases the next character: getMainHost gives
            // mainHost and setNodeId gives nodeId; a name of three characters or fewer is used
            // whole.
            String property = name.length() > 3 ? Character.toLowerCase(name.charAt(3)) + name.substring(4) : name;
            if (name.startsWith("get")) {
                return values.get(property);
            }
            // A setter stores its first argument and returns the previous value; any other method
            // is recorded under its full name with its arguments as a list, or with null when it
            // takes none.
            return name.startsWith("set") ? values.put(property, args[0]) : values.put(name, args == null ? null : Arrays.asList(args));
        });
    }

    /** A token listener that keeps the auth token under "auth" and session tokens under "primary" or "additional". */
    static TokenListener tokens(Map<String, Object> received) {
        return new TokenListener() {
            @Override
            public void setAuthToken(String token) {
                received.put("auth", token);
            }

            @Override
            public void setSessionTokens(Map sessionTokens, boolean primary) {
                // A later call with the same flag replaces the map kept from the earlier one.
                received.put(primary ? "primary" : "additional", sessionTokens);
            }
        };
    }

    private TestDoubles() {
    }

    /** The services of a session on the activity, under SessionAgent's ids. */
    static ServiceLocator services(android.app.Activity activity) {
        // Keys are the integer ids that the services are looked up by; some instances are shared
        // between map entries and the objects built here, for example battery, device and features
        // also feed SessionTracker2.
        Map<Integer, Object> services = new java.util.HashMap<>();
        android.app.Application app = activity.getApplication();
        ActivityContext activityContext = new ActivityContext(new RootViewFinder());
        ConfigMap pluginStore = pluginStore(new java.util.HashMap<>());
        ConfigSource features = new ConfigSource();
        DeviceState device = new DeviceState(app, new PluginConfig.VersionInfo("1.0", 1));
        ContextHelper battery = new ContextHelper(app);
        // Every call on this dispatcher returns null and has no effect, so events sent through the
        // repository and the screen tracker go nowhere.
        EventRouter dispatcher = (EventRouter) Proxy.newProxyInstance(EventRouter.class.getClassLoader(),
                new Class[] {EventRouter.class}, (proxy, method, args) -> null);
        // The same ActivityContext is registered under both 1 and 2.
        services.put(1, activityContext);
        services.put(2, activityContext);
        services.put(3, pluginStore);
        services.put(6, app);
        services.put(7, new MaskingRulesManager(activity, new ViewTraversal(true), 3));
        services.put(9, new Clock2());
        services.put(10, immediateScheduler());
        services.put(11, ConfigProvider.emptyConfig());
        services.put(12, features);
        services.put(13, device);
        services.put(16, new ViewTagStore());
        services.put(21, new Counter());
        services.put(23, battery);
        services.put(24, new EventRepository(dispatcher));
        services.put(25, new SessionTracker2(battery, device, features));
        // ScreenTracker gets its own immediate scheduler, separate from the one under 10, together
        // with the shared dispatcher, activity context and plug-in store.
        services.put(28, new ScreenTracker(dispatcher, activityContext, immediateScheduler(), true, pluginStore, new ScreenRecorder()));
        services.put(29, new ViewRectResolver(ViewRectResolver.EMPTY_HANDLER, null));
        services.put(31, (QueueLifecycle) (name, data) -> { });
        services.put(33, new CounterStore());
        // The locator is a method reference to the map, so each lookup reads the map at call time.
        ServiceLocator locator = services::get;
        // Put after the locator exists because the renderer is built with it; lookups of 32 still
        // find the renderer because the map is read lazily.
        services.put(32, new PluginViewRenderer(locator));
        return locator;
    }

    /** A session listener that keeps the name and first argument of each callback. */
    static SessionListener sessionRecorder(List<String> calls, List<Object> arguments) {
        return (SessionListener) Proxy.newProxyInstance(SessionListener.class.getClassLoader(),
                new Class[] {SessionListener.class}, (proxy, method, args) -> {
                    // equals is identity and hashCode is the identity hash, so these Object
                    // methods are not recorded as callbacks.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0] : System.identityHashCode(proxy);
                    }
                    calls.add(method.getName());
                    // A callback with no arguments adds null, which keeps the two lists aligned
                    // index for index.
                    arguments.add(args == null ? null : args[0]);
                    return null;
                });
    }
}
