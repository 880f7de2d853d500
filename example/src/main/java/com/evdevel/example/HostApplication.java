/*
 * Creates the app's single React context at startup and fills it with every native module that
 * each listed package declares, asking the package for each module by the name in its module
 * infos.
 */
package com.evdevel.example;

import android.app.Application;

import com.evdevel.StoryboardPackage;
import com.facebook.react.BaseReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.module.model.ReactModuleInfo;

import stubs.react.HostReactContext;

/**
 * The host app: like a React Native app's MainApplication, it lists its packages (here only
 * Storyboard's) and, when its React context is made, gives it the packages' native modules.
 */
public class HostApplication extends Application {
    public final BaseReactPackage[] packages = {new StoryboardPackage()};
    public HostReactContext reactContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // The context must exist before the loop runs, because each module is built with it.
        reactContext = new HostReactContext(this);
        for (BaseReactPackage reactPackage : packages) {
            for (ReactModuleInfo info : reactPackage.getReactModuleInfoProvider().getReactModuleInfos().values()) {
                NativeModule module = reactPackage.getModule(info.name(), reactContext);
                reactContext.addNativeModule(module);
            }
        }
    }
}
