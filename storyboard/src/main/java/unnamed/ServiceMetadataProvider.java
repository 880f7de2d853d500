/*
 * Reads a service's manifest meta-data and process name through PackageManager, caching meta-data
 * values in a caller-supplied map. From that it decides whether the service runs in another
 * process and which worker type to build. getMetadata checks the cache first, falls back to the
 * manifest and stores non-null results. isRemoteProcess, forceRpc and selectServiceClass all go
 * through getProcessName, which queries PackageManager on every call.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

public class ServiceMetadataProvider implements ConfigMap {
    public static final Logger logger = LoggerFactory.getLogger(ServiceMetadataProvider.class);
    public final PackageManager packageManager;
    public final String packageName;
    public final Class serviceClass;
    public final Map metadataCache;
    public final ConfigSource config;

    /**
     * config may be null here, but selectServiceClass dereferences it, so createWorker needs a
     * non-null config.
     */
    public ServiceMetadataProvider(@NonNull Context context, @NonNull Class serviceClass,
                                   @NonNull Map metadataCache, @Nullable ConfigSource config) {
        this.packageManager = context.getPackageManager();
        this.packageName = context.getPackageName();
        this.serviceClass = serviceClass;
        this.metadataCache = metadataCache;
        this.config = config;
    }

    @Override
    public Object getMetadata(String key) {
        // A cached null and a missing key look the same, so both fall through to the manifest
        // lookup.
        Object value = metadataCache.get(key);
        if (value == null) {
            value = readMetaData(key);
        }
        // Null results are never cached, so a key absent from the manifest is looked up again on
        // every call.
        if (value != null && !metadataCache.containsKey(key)) {
            metadataCache.put(key, value);
        }
        return value;
    }

    @Override
    public void putMetadata(@NonNull String key, @NonNull Object value) {
        // The null checks are kept because the @NonNull annotations are not enforced at runtime.
        if (key != null && value != null) {
            metadataCache.put(key, value);
        }
    }

    @Override
    public Object getMetadataOrDefault(String key, Object defaultValue) {
        Object metadata = getMetadata(key);
        return metadata != null ? metadata : defaultValue;
    }

    public final Object readMetaData(String key) {
        ServiceInfo serviceInfo = getServiceInfo();
        // A null ServiceInfo means the lookup failed and was logged; a missing meta-data Bundle
        // also yields null.
        if (serviceInfo == null) {
            return null;
        } else if (serviceInfo.metaData != null) {
            return serviceInfo.metaData.get(key);
        }
        return null;
    }

    public final ServiceInfo getServiceInfo() {
        ServiceInfo serviceInfo = null;
        // Any exception from building the component name or from PackageManager, for example an
        // unknown component, is logged and turns into a null result.
        try {
            ComponentName componentName = new ComponentName(packageName, serviceClass.getName());

            // notice that in case of multi-process application, this processName will be fetched from package manager
            serviceInfo = packageManager.getServiceInfo(componentName, PackageManager.GET_META_DATA);
        } catch (final Exception ex) {
            // some of the code above may throw various exceptions
            logger.logException('d',"Failed extracting ServiceInfo for Northwind service", ex);
        }

        return serviceInfo;
    }

    @Override
    public String getProcessName() {
        ServiceInfo serviceInfo = getServiceInfo();
        if (serviceInfo != null) {
            return serviceInfo.processName;
        }

        return null;
    }

    @Override
    public Bundles.BundleFactory createWorker() {
        Class<?> serviceClass = selectServiceClass();
        // ForegroundService is returned by selectServiceClass whenever BundleService is not
        // chosen, and it is built around the service class this provider describes.
        if (serviceClass == ForegroundService.class) {
            return new ForegroundService(this.serviceClass);
        }
        return new BundleService();
    }

    public Class<?> selectServiceClass() {
        // BundleService is picked only when the feature is enabled and the service shares the
        // package's process; for example, a remote process always yields ForegroundService.
        if (config.isEnabled(Feature2.threadExecutor) && !isRemoteProcess()) {
            return BundleService.class;
        }
        return ForegroundService.class;
    }

    @Override
    public boolean forceRpc() {
        return isRemoteProcess();
    }

    @Override
    public boolean isRemoteProcess() {
        String serviceProcessName = this.getProcessName();
        // For example, package "a.b" with process "a.b:remote" gives true, while a null process
        // name gives false.
        return serviceProcessName != null && !packageName.equals(serviceProcessName);
    }
}
