/*
 * Holds the application and the service class to use, and create picks that class from the start
 * options.
 */
package unnamed;

import android.app.Application;

import java.util.Map;

/**
 * The agent's fixed setup: the SDK's Android service, whose manifest meta-data back the plug-in's
 * settings and which uploads run in. The start options may name a subclass of ClarisiteService
 * ("serviceClass") that the app declares instead.
 */
public class AgentConfig {
    public final Application application;
    public final Class serviceClass;

    public AgentConfig(Application application, Class serviceClass) {
        this.application = application;
        this.serviceClass = serviceClass;
    }

    public static Class create(Application application, Map options) {
        Object service = options == null ? null : options.get("serviceClass");
        // Only a Class object that is ClarisiteService or a subclass of it is taken. A missing
        // option, null options or a class name given as a String all fall back to
        // ClarisiteService.
        return service instanceof Class && ClarisiteService.class.isAssignableFrom((Class) service)
                ? (Class) service : ClarisiteService.class;
    }

    public Class getSettings() {
        return serviceClass;
    }
}
