/*
 * Runs a caller-supplied function against a native map view found by its React tag. addBlock
 * queues the block through UIManagerModule. The class implements both the classic UIBlock and the
 * Fabric interop UIBlock, and each execute variant funnels into resolveAndApply; the two differ
 * only in how the tag is resolved. The promise is rejected when no view or no inner map is found.
 * Otherwise the updater runs, and this class does not settle the promise itself.
 */
package unnamed;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.fabric.interop.UIBlock;
import com.facebook.react.fabric.interop.UIBlockViewResolver;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIManagerModule;
import com.rnmaps.maps.MapView;

import java.util.function.Function;

public class AirMapViewBlock implements com.facebook.react.uimanager.UIBlock, UIBlock {
  public int viewTag;
  public Promise promise;
  public ReactApplicationContext context;
  public Function<MapView, ?> updater;

  public AirMapViewBlock(int viewTag, Promise promise, ReactApplicationContext context, Function<MapView, ?> updater) {
    this.viewTag = viewTag;
    this.promise = promise;
    this.context = context;
    this.updater = updater;
  }

  @Override
  public void execute(NativeViewHierarchyManager nativeUIManager) {
    resolveAndApply(nativeUIManager, null);
  }

  public void addBlock() {
    UIManagerModule module = context.getNativeModule(UIManagerModule.class);
    // Queues this block so that execute() is called later by the UI manager.
    module.addUIBlock(this);
  }

  // Resolves the map view through the resolver when one is given, else through the UI manager
  public final void resolveAndApply(NativeViewHierarchyManager nativeUIManager, @Nullable UIBlockViewResolver resolver) {

    final MapView view;

    if (resolver != null) {
      // The cast throws ClassCastException if the tag belongs to a view that is not a MapView, and
      // no rejection is sent in that case.
      view = (MapView) resolver.resolveView(this.viewTag);
    } else {

      view = (MapView) nativeUIManager.resolveView(this.viewTag);

    }

    if (view == null) {
      promise.reject("AirMapView not found");
      return;
    }

    if (view.map == null) {
      promise.reject("AirMapView.map is not valid");
      return;
    }

    updater.apply(view);

  }

  @Override
  public void execute(UIBlockViewResolver resolver) {
    resolveAndApply(null, resolver);
  }
}
