/*
 * Hands Robolectric a fixed, hand-written list of shadows instead of the list that its annotation
 * processor would generate.
 */
package stubs.react;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Installs the React Native host's shadows ({@link NativeShadows}) in every Robolectric run that
 * has this module on its class path (found through META-INF/services). Robolectric instruments
 * the "packages" given here by name prefix, so naming the shadowed classes instruments just them.
 */
public class HostShadowProvider implements ShadowProvider {

    /** Shadowed class, then its shadow. */
    private static final String[][] SHADOWS = {
            {"com.facebook.react.bridge.ReactBridge", "ShadowReactBridge"},
            {"com.facebook.react.fabric.FabricSoLoader", "ShadowFabricSoLoader"},
            {"com.facebook.react.bridge.NativeMap", "ShadowNativeMap"},
            {"com.facebook.react.bridge.ReadableNativeMap", "ShadowReadableNativeMap"},
            {"com.facebook.react.bridge.WritableNativeMap", "ShadowWritableNativeMap"},
            {"com.facebook.react.bridge.NativeArray", "ShadowNativeArray"},
            {"com.facebook.react.bridge.ReadableNativeArray", "ShadowReadableNativeArray"},
            {"com.facebook.react.bridge.WritableNativeArray", "ShadowWritableNativeArray"},
    };

    @Override
    public void reset(ClassTracker classTracker) {
        // The shadows keep their values per instance; nothing is static.
    }

    @Override
    public String[] getProvidedPackageNames() {
        String[] names = new String[SHADOWS.length];
        for (int i = 0; i < SHADOWS.length; i++) {
            names[i] = SHADOWS[i][0];
        }
        return names;
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        List<Map.Entry<String, String>> shadows = new ArrayList<>();
        for (String[] shadow : SHADOWS) {
            shadows.add(new AbstractMap.SimpleEntry<>(shadow[0],
                    NativeShadows.class.getName() + "$" + shadow[1]));
        }
        return shadows;
    }
}
