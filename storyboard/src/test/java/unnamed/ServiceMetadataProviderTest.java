/*
 * Registers a service in Robolectric's package manager, in a process named after the package with
 * an :sdk suffix and with one meta-data entry, then reads it back through ServiceMetadataProvider.
 * A ConfigSource that was given a config with threadExecutor true is passed to the provider as
 * well.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ServiceMetadataProviderTest {

    /**
     * The SDK service's meta-data comes from its manifest entry, with defaults for what it lacks; a
     * service in a process of its own is remote, forces RPC and is reached through ForegroundService.
     */
    @Test
    public void readsTheServiceEntry() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceInfo service = new ServiceInfo();
        service.name = Service.class.getName();
        service.packageName = app.getPackageName();
        service.processName = app.getPackageName() + ":sdk";
        service.metaData = new Bundle();
        service.metaData.putString("pluginType", "ReactNative");
        // Adds the entry to the shadow package manager, so lookups for this component find it.
        shadowOf(app.getPackageManager()).addOrUpdateService(service);
        ConfigSource features = new ConfigSource();
        features.onConfig(new ConfigWrapper(Collections.singletonMap("threadExecutor", true), 0, ConfigManager.getInstance()));

        ServiceMetadataProvider provider = new ServiceMetadataProvider(app, Service.class, new HashMap(), features);

        assertEquals("ReactNative", provider.getMetadata("pluginType"));
        // permitOfflineExecution is absent from the bundle, so the given default comes back.
        assertEquals(Boolean.FALSE, provider.getMetadataOrDefault("permitOfflineExecution", Boolean.FALSE));
        assertEquals(app.getPackageName() + ":sdk", provider.getProcessName());
        // The process name differs from the package name; with it the provider reports a remote
        // process, forced RPC and a ForegroundService worker.
        assertTrue(provider.isRemoteProcess());
        assertTrue(provider.forceRpc());
        assertTrue(provider.createWorker() instanceof ForegroundService);
    }
}
