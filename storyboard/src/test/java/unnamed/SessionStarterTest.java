package unnamed;

import static org.junit.Assert.assertEquals;

import android.app.ActivityManager;
import android.app.Application;
import android.os.Build;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SessionStarterTest {
    static final String APP_ID = "0f8fad5b-d9cb-469f-a165-70867728950e";
    final Application app = RuntimeEnvironment.getApplication();
    final int sdk = Build.VERSION.SDK_INT;

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /** The plug-in's settings as a map; the remote-process answers are fixed. */
    static class Settings implements ConfigMap {
        final Map<String, Object> values = new HashMap<>();
        boolean remote;

        Settings with(String key, Object value) {
            values.put(key, value);
            return this;
        }

        @Override
        public Object getMetadata(String key) {
            return values.get(key);
        }

        @Override
        public void putMetadata(String key, Object value) {
            values.put(key, value);
        }

        @Override
        public Object getMetadataOrDefault(String key, Object defaultValue) {
            return values.containsKey(key) ? values.get(key) : defaultValue;
        }

        @Override
        public String getProcessName() {
            return "com.example:sdk";
        }

        @Override
        public boolean isRemoteProcess() {
            return remote;
        }

        @Override
        public Bundles.BundleFactory createWorker() {
            return new BundleService();
        }

        @Override
        public boolean forceRpc() {
            return false;
        }
    }

    static Settings valid() {
        return new Settings().with("url", "https://collector.test/report").with("appid", APP_ID);
    }

    SessionStarter starter(Settings settings, boolean internet, String asset) {
        PermissionChecker permissions = permission -> internet || !"android.permission.INTERNET".equals(permission);
        VersionReader assets = new VersionReader(app) {
            @Override
            public String readAsset(String path) {
                return "agent.json".equals(path) ? asset : null;
            }
        };
        return new SessionStarter(app, settings, permissions, ConfigManager.getInstance(), assets);
    }

    int refusal(Settings settings) {
        return refusal(starter(settings, true, null));
    }

    static int refusal(SessionStarter starter) {
        try {
            starter.runChecks();
            return -1;
        } catch (StartupCheckException e) {
            return e.getCode();
        }
    }

    /** Good settings pass, and the CUID goes into the stored url. */
    @Test
    public void validSettingsPassAndTheUrlCarriesTheCuid() throws Exception {
        Settings settings = valid().with("CUID", "user-42");
        starter(settings, true, null).runChecks();
        assertEquals("https://collector.test/report?cuid=user-42", settings.getMetadata("url"));
    }

    /** url, app id and CUID are checked, each refused with code 3. */
    @Test
    public void badSettingsAreRefused() {
        assertEquals(3, refusal(valid().with("url", null)));
        assertEquals(3, refusal(valid().with("url", "collector.test")));
        assertEquals(3, refusal(valid().with("appid", null)));
        assertEquals(3, refusal(valid().with("appid", "0f8fad5b-d9cb-469f-a165")));
        assertEquals(3, refusal(valid().with("CUID", "abc")));
    }

    /** A local configuration must be an asset of JSON; hardening needs one; a good one is kept. */
    @Test
    public void localConfigurationIsChecked() throws Exception {
        assertEquals(6, refusal(starter(valid().with("configPath", "missing.json"), true, null)));
        assertEquals(7, refusal(starter(valid().with("configPath", "agent.json"), true, "{not json")));
        assertEquals(9, refusal(valid().with("sensitiveDataHardeningConfiguration", true)));

        Settings settings = valid().with("configPath", "agent.json");
        starter(settings, true, "{\"takeSnapshot\":false}").runChecks();
        assertEquals(Boolean.FALSE, ((RemoteConfig2) settings.getMetadata("localConfig")).get("takeSnapshot"));
    }

    /** Too old a platform is refused; too new one too, unless the local configuration allows it. */
    @Test
    public void platformLevelIsChecked() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        assertEquals(0, refusal(valid()));
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 37);
        assertEquals(1, refusal(valid()));
        starter(valid().with("configPath", "agent.json"), true, "{\"recordUnsupportedOSMajorVer\":true}").runChecks();
    }

    /** An opted-out user and a session sampled out are refused with code 8. */
    @Test
    public void optOutAndSamplingAreRefused() {
        assertEquals(8, refusal(valid().with("monitorSessionRatio", 0)));
        new PreferenceReader(app).setBoolean("optOut", true);
        assertEquals(8, refusal(valid()));
    }

    /** Without the INTERNET permission the agent does not start (code 5). */
    @Test
    public void internetPermissionIsRequired() {
        assertEquals(5, refusal(starter(valid(), false, null)));
    }

    /** Started from the SDK's own remote process, the agent refuses (code 4). */
    @Test
    public void startFromTheSdkProcessIsRefused() {
        ActivityManager.RunningAppProcessInfo self = new ActivityManager.RunningAppProcessInfo("com.example:sdk", android.os.Process.myPid(), null);
        self.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo("com.example", android.os.Process.myPid() + 1, null);
        Shadows.shadowOf((ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(self, other));
        Settings settings = valid();
        settings.remote = true;
        assertEquals(4, refusal(settings));
        self.processName = "com.example";
        assertEquals(-1, refusal(settings));
    }
}
