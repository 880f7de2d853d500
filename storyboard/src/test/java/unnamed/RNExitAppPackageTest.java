/*
 * Checks that RNExitAppPackage builds an RNExitApp native module when asked by that name, returns
 * null for any other name, and describes exactly one module whose info flags are all false.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.github.wumke.RNExitApp.RNExitApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RNExitAppPackageTest {

    @Test
    public void givesTheExitAppModuleByNameAndItsInfo() {
        RNExitAppPackage exitAppPackage = new RNExitAppPackage();
        // A BridgeReactContext over the Robolectric application is enough of a
        // ReactApplicationContext for the package to build its module.
        ReactApplicationContext context = new BridgeReactContext(RuntimeEnvironment.getApplication());

        NativeModule module = exitAppPackage.getModule("RNExitApp", context);
        assertTrue(module instanceof RNExitApp);
        assertEquals("RNExitApp", module.getName());
        // Asking for another module's name gives null rather than an exception.
        assertNull(exitAppPackage.getModule("Storyboard", context));

        Map<String, ReactModuleInfo> infos = exitAppPackage.getReactModuleInfoProvider().getReactModuleInfos();
        ReactModuleInfo info = infos.get("RNExitApp");
        assertEquals(1, infos.size());
        assertEquals("RNExitApp", info.name());
        assertEquals("RNExitApp", info.className());
        // The module must not override an existing module, must not need eager initialization, and
        // is neither a C++ module nor a TurboModule.
        assertFalse(info.canOverrideExistingModule() || info.needsEagerInit()
                || info.isCxxModule() || info.isTurboModule());
    }
}
