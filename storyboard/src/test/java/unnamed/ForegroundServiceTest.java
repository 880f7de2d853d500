package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {

    /** A request's values reach the SDK's service as the extras of the Intent that starts it. */
    @Test
    public void startsServiceWithRequest() {
        Application app = RuntimeEnvironment.getApplication();
        ForegroundService transport = new ForegroundService(Service.class);
        Bundles.BundleBuilder request = transport.createBuilder(app);
        request.putInt("Request", 1);
        request.putList("event_ids", new ArrayList<>(Arrays.asList(3, 4)));
        request.putString("session", "s-1");

        transport.populateBundle(app, request);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(Service.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("Request", -1));
        assertEquals(Arrays.asList(3, 4), started.getSerializableExtra("event_ids"));
        assertEquals("s-1", started.getStringExtra("session"));
    }
}
