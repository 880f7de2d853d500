package unnamed;

import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/** Stand-ins for the agent's parts that the configuration classes are handed. */
final class TestDoubles {

    /** A plug-in settings store over the map. */
    static ConfigMap pluginStore(Map<String, Object> values) {
        return (ConfigMap) Proxy.newProxyInstance(ConfigMap.class.getClassLoader(), new Class[] {ConfigMap.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getMetadataOrDefault":
                    return values.getOrDefault((String) args[0], args[1]);
                case "putMetadata":
                    return values.put((String) args[0], args[1]);
                default:
                    return values.get((String) args[0]);
            }
        });
    }

    /** A scheduler that runs every task at once, on the calling thread. */
    static TaskScheduler immediateScheduler() {
        return (TaskScheduler) Proxy.newProxyInstance(TaskScheduler.class.getClassLoader(), new Class[] {TaskScheduler.class}, (proxy, method, args) -> {
            ((Runnable) args[0]).run();
            return null;
        });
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
        return (AppSettingsProvider) Proxy.newProxyInstance(AppSettingsProvider.class.getClassLoader(), new Class[] {AppSettingsProvider.class},
                (proxy, method, args) -> method.getName().equals("getAppId") ? appId : sessionId);
    }

    /**
     * Application settings read from the map by property name (getMainHost reads "mainHost");
     * setNodeId writes "nodeId".
     */
    static AppSettingsProvider settings(Map<String, Object> values) {
        return (AppSettingsProvider) Proxy.newProxyInstance(AppSettingsProvider.class.getClassLoader(), new Class[] {AppSettingsProvider.class}, (proxy, method, args) -> {
            String property = Character.toLowerCase(method.getName().charAt(3)) + method.getName().substring(4);
            return method.getName().startsWith("set") ? values.put(property, args[0]) : values.get(property);
        });
    }

    private TestDoubles() {
    }
}
