/*
 * Runs queued UI blocks with a plain main-looper post, not through React Native's frame-driven
 * operation queue, and registers every tag as a root view.
 */
package stubs.react;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManagerRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for the legacy architecture's UIManagerModule as the host runs it: its UI operation
 * queue, which React Native's native renderer drains on the UI thread at the end of each JS batch.
 * UI blocks added during a batch run on the main looper after {@link #onBatchComplete}, against a
 * NativeViewHierarchyManager that knows the views registered with their React tags.
 */
public class HostUIManagerModule extends UIManagerModule {

    private final NativeViewHierarchyManager views =
            new NativeViewHierarchyManager(new ViewManagerRegistry(Collections.emptyList()));
    private final List<UIBlock> pending = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public HostUIManagerModule(ReactApplicationContext reactContext) {
        super(reactContext, Collections.emptyList(), -1);
    }

    void register(int reactTag, View view) {
        views.addRootView(reactTag, view);
    }

    @Override
    public void addUIBlock(UIBlock block) {
        synchronized (pending) {
            pending.add(block);
        }
    }

    @Override
    public void onBatchComplete() {
        final List<UIBlock> blocks;
        synchronized (pending) {
            blocks = new ArrayList<>(pending);
            pending.clear();
        }
        mainHandler.post(() -> {
            for (UIBlock block : blocks) {
                block.execute(views);
            }
        });
    }
}
