/*
 * Exposes a single native module, Storyboard. The info provider lists it under that name, and
 * getModule builds a new StoryboardReactModule on the given context when asked for that name and
 * returns null for any other name.
 */
package com.evdevel;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.Collections;

/**
 * The React Native package that a host app adds to its packages (as with RNExitAppPackage) so
 * that JavaScript finds the "Storyboard" module.
 */
public class StoryboardPackage extends BaseReactPackage {

    @Override
    public NativeModule getModule(String name, ReactApplicationContext context) {
        if (name.equals("Storyboard")) {
            return new StoryboardReactModule(context);
        }
        return null;
    }

    @Override
    public ReactModuleInfoProvider getReactModuleInfoProvider() {
        // The map key and the info's name must match the name getModule accepts, because hosts ask
        // for modules by that name.
        return () -> Collections.singletonMap("Storyboard", new ReactModuleInfo(
                "Storyboard", StoryboardReactModule.class.getName(), false, false, false, false));
    }
}
