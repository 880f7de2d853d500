/*
 * Resolves only views passed to register, which also sets each view's id to its tag; nothing is
 * mounted here.
 */
package stubs.react;

import android.util.SparseArray;
import android.view.View;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.fabric.FabricUIManager;
import com.facebook.react.uimanager.ViewManagerRegistry;

import java.util.Collections;

/**
 * Stands in for the Fabric renderer's mounted views: the C++ renderer mounts views and gives them
 * their React tags, which can't run on the JVM, so views are registered with their tags, and
 * resolveView finds them, on the UI thread as Fabric requires.
 */
public class HostFabricUIManager extends FabricUIManager {

    private final SparseArray<View> views = new SparseArray<>();

    public HostFabricUIManager(ReactApplicationContext reactContext) {
        super(reactContext, new ViewManagerRegistry(Collections.emptyList()), null);
    }

    void register(int reactTag, View view) {
        view.setId(reactTag);
        views.put(reactTag, view);
    }

    @Override
    public View resolveView(int reactTag) {
        UiThreadUtil.assertOnUiThread();
        return views.get(reactTag);
    }
}
