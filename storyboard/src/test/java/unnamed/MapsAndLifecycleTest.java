/*
 * Tests the map view, its fallback when Play services are absent, and a few lifecycle helpers
 * under Robolectric. The map tests either install a creator through MapsCreators that returns a
 * recording IMapViewDelegate, or install none so the view falls back. The creator is cleared after
 * every test. Other tests cover the butt cap, ActivityHelper attaching a headless lifecycle
 * fragment to plain and FragmentActivity hosts, and MainHandlerPoster moving a client call onto
 * the main looper.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.IMapViewDelegate;
import com.google.android.gms.maps.internal.MapsCreators;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MapsAndLifecycleTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shared record of delegate calls in order; callbacks are stored as themselves, not as text.
     */
    private final List<Object> calls = new ArrayList<>();

    @After
    public void uninstallCreator() {
        // Clears the installed creator so that the next test starts with none.
        MapsCreators.install(null);
    }

    /**
     * Subclasses MapViewBase with no overrides and default map options.
     */
    private MapViewBase newMapView() {
        return new MapViewBase(context, new GoogleMapOptions()) {
        };
    }

    @Test
    public void mapViewHandsItsLifecycleAndEarlierRequestsToThePlayServicesDelegate() {
        View map = new View(context);
        // The creator ignores its context and options and returns a delegate that logs each
        // lifecycle call and each callback given to getMapAsync.
        MapsCreators.install((ctx, options) -> new IMapViewDelegate() {
            @Override
            public void onCreate(Bundle savedInstanceState) {
                calls.add("create");
            }

            @Override
            public void onResume() {
                calls.add("resume");
            }

            @Override
            public void onPause() {
                calls.add("pause");
            }

            @Override
            public void onDestroy() {
                calls.add("destroy");
            }

            @Override
            public void getMapAsync(OnMapReadyCallback callback) {
                calls.add(callback);
            }

            @Override
            public View getView() {
                return map;
            }
        });
        MapViewBase view = newMapView();
        OnMapReadyCallback early = new OnMapReadyCallback() {
        };

        // getMapAsync is called before onCreate; the expected list shows the callback is held and
        // passed on right after create.
        view.getMapAsync(early);
        view.onCreate(null);
        view.onResume();
        view.onPause();
        view.onDestroy();

        assertEquals(List.of("create", early, "resume", "pause", "destroy"), calls);
        // The delegate's view becomes the map view's first child.
        assertSame(map, view.getChildAt(0));
    }

    @Test
    public void withoutPlayServicesTheMapViewShowsItsFallbackAndChecksItsCaller() throws InterruptedException {
        MapViewBase view = newMapView();

        // No creator is installed, so create and resume leave a single TextView as the fallback.
        view.onCreate(null);
        view.onResume();

        assertEquals(1, view.getChildCount());
        assertTrue(view.getChildAt(0) instanceof TextView);
        try {
            // A null callback is refused with NullPointerException even without a delegate.
            view.getMapAsync(null);
            fail("a null callback must be refused");
        } catch (NullPointerException expected) {
        }
        AtomicReference<Throwable> offMain = new AtomicReference<>();
        // getMapAsync on a worker thread must throw IllegalStateException; the throwable is handed
        // back through the reference because an assertion failing on that thread would not fail
        // the test.
        Thread worker = new Thread(() -> {
            try {
                view.getMapAsync(new OnMapReadyCallback() {
                });
            } catch (Throwable t) {
                offMain.set(t);
            }
        });
        worker.start();
        worker.join();
        assertTrue(offMain.get() instanceof IllegalStateException);
    }

    @Test
    public void buttCapIsCapTypeZero() {
        ButtCap cap = new ButtCap();

        // The cap reports type 0 and prints as its bracketed name.
        assertEquals(0, cap.getType());
        assertEquals("[ButtCap]", cap.toString());
    }

    @Test
    public void activityHelperPicksTheFragmentForTheActivityKind() {
        Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
        FragmentActivity support = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        LifecycleHost plainHost = ActivityHelper.forActivity(plain);
        LifecycleHost supportHost = ActivityHelper.forActivity(support);
        // Idling the main looper runs the pending fragment transactions, so the fragments can be
        // found by tag below.
        shadowOf(Looper.getMainLooper()).idle();

        // A second lookup on the same activity returns the same host, and the two activity kinds
        // get different hosts.
        assertSame(plainHost, ActivityHelper.forActivity(plain));
        assertNotSame(plainHost, ActivityHelper.forActivity(support));
        // Per these asserts, the FragmentActivity's host is found through the platform fragment
        // manager under the support tag.
        assertSame(supportHost, support.getFragmentManager().findFragmentByTag("SupportLifecycleFragmentImpl"));
        assertSame(plainHost, plain.getFragmentManager().findFragmentByTag("LifecycleFragmentImpl"));
        // Anonymous subclass with an empty result handler, used only to show that getActivity
        // returns the host's activity.
        ActivityHelper helper = new ActivityHelper(plainHost) {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
            }
        };
        assertSame(plain, helper.getActivity());
    }

    @Test
    public void mainHandlerPosterRunsTheClientWorkOnTheMainLooper() throws InterruptedException {
        List<Thread> disconnectedOn = new ArrayList<>();
        // Client whose disconnect records the calling thread; connect and dump do nothing, and
        // isConnected reports true.
        Api.Client client = new Api.Client() {
            @Override
            public void connect() {
            }

            @Override
            public void disconnect() {
                disconnectedOn.add(Thread.currentThread());
            }

            @Override
            public boolean isConnected() {
                return true;
            }

            @Override
            public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
            }
        };
        MainHandlerPoster poster = new MainHandlerPoster(new ServiceOwner(new MainLooperHelper(), client));

        // onCallback runs on a separate thread; it posts the work and runs none of it there.
        Thread binder = new Thread(poster::onCallback);
        binder.start();
        binder.join();
        // The work was posted, not run, so nothing has disconnected yet.
        assertTrue(disconnectedOn.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();

        // After idling, disconnect ran once, on the main looper's thread.
        assertEquals(List.of(Looper.getMainLooper().getThread()), disconnectedOn);
    }
}
