/*
 * Checks AirMapViewBlock with both kinds of view resolver: a NativeViewHierarchyManager and a
 * lambda resolving tags. A found view with a map goes to the update callback and nothing is
 * rejected; a missing view or one whose map is null is rejected through the promise with a fixed
 * message.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.Promise;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.ViewManagerRegistry;
import com.rnmaps.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AirMapViewBlockTest {

    private final List<String> rejections = new ArrayList<>();
    private final List<MapView> updated = new ArrayList<>();
    /**
     * A dynamic proxy records any Promise call as its method name and first argument, so an
     * unexpected resolve would also show up in rejections.
     */
    private final Promise promise = (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class[] {Promise.class}, (proxy, method, args) -> {
        rejections.add(method.getName() + ":" + args[0]);
        return null;
    });

    private AirMapViewBlock block(int tag) {
        // The fourth argument collects every view the block updates.
        return new AirMapViewBlock(tag, promise, null, view -> updated.add(view));
    }

    private MapView mapView(boolean withMap) {
        MapView view = new MapView(RuntimeEnvironment.getApplication());
        view.map = withMap ? new Object() : null;
        return view;
    }

    @Test
    public void updatesTheMapViewFoundThroughTheUiManager() {
        MapView view = mapView(true);
        NativeViewHierarchyManager manager = new NativeViewHierarchyManager(new ViewManagerRegistry(Collections.emptyList()));
        // Registering the view as a root under tag 11 lets the manager resolve that tag to it.
        manager.addRootView(11, view);

        block(11).execute(manager);

        assertEquals(List.of(view), updated);
        assertTrue(rejections.isEmpty());
    }

    @Test
    public void updatesTheMapViewFoundThroughTheFabricResolver() {
        MapView view = mapView(true);

        block(7).execute(tag -> tag == 7 ? view : null);

        assertEquals(1, updated.size());
        assertSame(view, updated.get(0));
        assertTrue(rejections.isEmpty());
    }

    @Test
    public void rejectsWhenTheViewOrItsMapIsMissing() {
        MapView withoutMap = mapView(false);

        block(3).execute(tag -> null);
        block(4).execute(tag -> withoutMap);

        // The two executes give one rejection each, in call order.
        assertEquals(List.of("reject:AirMapView not found", "reject:AirMapView.map is not valid"), rejections);
        assertTrue(updated.isEmpty());
    }
}
