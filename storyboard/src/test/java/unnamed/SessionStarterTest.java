/*
 * Tests SessionStarter's start checks one at a time: each test builds settings with valid(...)
 * plus overrides, runs runChecks and compares the code of the StartupCheckException it throws, or
 * -1 when it passes. starter() wires in a permission checker that can deny INTERNET and an asset
 * reader that answers only agent.json, so local configuration cases need no real assets. Tests
 * that overwrite Build.VERSION.SDK_INT rely on restoreSdk to put the captured level back after
 * each test.
 */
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
    /**
     * The platform level at construction, written back after each test because
     * platformLevelIsChecked overwrites the static field.
     */
    final int sdk = Build.VERSION.SDK_INT;

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /** Valid settings, then the given key-value pairs over them. */
    static Map<String, Object> valid(Object... keysAndValues) {
        // Later pairs override the defaults and earlier pairs; a null value is stored as such, and
        // an odd number of arguments throws ArrayIndexOutOfBoundsException.
        Map<String, Object> settings = new HashMap<>();
        settings.put("url", "https://collector.test/report");
        settings.put("appid", APP_ID);
        settings.put("processName", "com.example:sdk");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            settings.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return settings;
    }

    SessionStarter starter(Map<String, Object> settings, boolean internet, String asset) {
        // Grants every permission, except INTERNET when internet is false.
        PermissionChecker permissions = permission -> internet || !"android.permission.INTERNET".equals(permission);
        VersionReader assets = new VersionReader(app) {
            @Override
            public String readAsset(String path) {
                // Only agent.json exists as an asset; any other path reads as null, and so does
                // agent.json when asset is null.
                return "agent.json".equals(path) ? asset : null;
            }
        };
        // The caller's map goes in through the plugin store, so changes the checks make to it (the
        // url with the CUID, localConfig) show in that map.
        return new SessionStarter(app, TestDoubles.pluginStore(settings), permissions, ConfigManager.getInstance(), assets);
    }

    int refusal(Map<String, Object> settings) {
        return refusal(starter(settings, true, null));
    }

    /**
     * -1 means runChecks passed; any other value is the code the refusing check gave.
     */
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
        Map<String, Object> settings = valid("CUID", "user-42");
        starter(settings, true, null).runChecks();
        // The CUID "user-42" ends up as the query ?cuid=user-42 on the url.
        assertEquals("https://collector.test/report?cuid=user-42", settings.get("url"));
    }

    /** url, app id and CUID are checked, each refused with code 3. */
    @Test
    public void badSettingsAreRefused() {
        assertEquals(3, refusal(valid("url", null)));
        // A url without a scheme is refused like a null one, an app id cut short like a missing
        // one, and a CUID of "abc" as well.
        assertEquals(3, refusal(valid("url", "collector.test")));
        assertEquals(3, refusal(valid("appid", null)));
        assertEquals(3, refusal(valid("appid", "0f8fad5b-d9cb-469f-a165")));
        assertEquals(3, refusal(valid("CUID", "abc")));
    }

    /** A local configuration must be an asset of JSON; hardening needs one; a good one is kept. */
    @Test
    public void localConfigurationIsChecked() throws Exception {
        // Code 6 when the asset is absent, 7 when its text is not JSON, and 9 when hardening is on
        // with no local configuration.
        assertEquals(6, refusal(starter(valid("configPath", "missing.json"), true, null)));
        assertEquals(7, refusal(starter(valid("configPath", "agent.json"), true, "{not json")));
        assertEquals(9, refusal(valid("sensitiveDataHardeningConfiguration", true)));

        Map<String, Object> settings = valid("configPath", "agent.json");
        starter(settings, true, "{\"takeSnapshot\":false}").runChecks();
        // The parsed asset is stored back into the settings under localConfig.
        assertEquals(Boolean.FALSE, ((RemoteConfig2) settings.get("localConfig")).get("takeSnapshot"));
    }

    /** Too old a platform is refused; too new one too, unless the local configuration allows it. */
    @Test
    public void platformLevelIsChecked() throws Exception {
        // Level 23 is refused as too old (code 0) and 37 as too new (code 1); the last start
        // passes at 37 because the asset sets recordUnsupportedOSMajorVer.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        assertEquals(0, refusal(valid()));
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 37);
        assertEquals(1, refusal(valid()));
        starter(valid("configPath", "agent.json"), true, "{\"recordUnsupportedOSMajorVer\":true}").runChecks();
    }

    /** An opted-out user and a session sampled out are refused with code 8. */
    @Test
    public void optOutAndSamplingAreRefused() {
        // A ratio of 0 samples every session out; with a valid ratio, a stored optOut preference
        // gives the same code 8.
        assertEquals(8, refusal(valid("monitorSessionRatio", 0)));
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
        // This process's pid is listed under the SDK process name from processName, so the check
        // sees the start coming from that process.
        ActivityManager.RunningAppProcessInfo self = new ActivityManager.RunningAppProcessInfo("com.example:sdk", android.os.Process.myPid(), null);
        self.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo("com.example", android.os.Process.myPid() + 1, null);
        Shadows.shadowOf((ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(self, other));
        Map<String, Object> settings = valid("remoteProcess", true);
        assertEquals(4, refusal(settings));
        // Renamed to the main process name, the same settings pass (-1).
        self.processName = "com.example";
        assertEquals(-1, refusal(settings));
    }
}
