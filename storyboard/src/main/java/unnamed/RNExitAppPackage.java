/*
 * Exposes the RNExitApp native module to React Native: the info provider describes it under that
 * name, and getModule builds it on request when the requested name matches.
 */
package unnamed;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;
import com.github.wumke.RNExitApp.RNExitApp;

import java.util.HashMap;
import java.util.Map;

public class RNExitAppPackage extends BaseReactPackage {

    public static Map getReactModuleInfos() {
        Map<String, ReactModuleInfo> map = new HashMap<>();
        // The name must match the one checked in getModule. All five flags are false.
        map.put("RNExitApp", new ReactModuleInfo(
                "RNExitApp",
                "RNExitApp",
                false, false, false, false, false));
        return map;
    }

    @Override
    public NativeModule getModule(String name, ReactApplicationContext context) {
        // A null name throws NullPointerException here; each matching call builds a new RNExitApp
        // for the given context.
        if (name.equals("RNExitApp")) {
            return new RNExitApp(context);
        }
        // Any other module name yields null.
        return null;
    }

    @Override
    public ReactModuleInfoProvider getReactModuleInfoProvider() {
        // The provider calls getReactModuleInfos each time it is used, so every request gets a new
        // map.
        return () -> getReactModuleInfos();
    }
}
