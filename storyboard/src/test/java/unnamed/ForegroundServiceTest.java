/*
 * Runs the whole hand-off from ForegroundService to ClarisiteService under Robolectric. The
 * request bundle is built, and populateBundle starts the service. The recorded Intent is then fed
 * to a service that Robolectric builds, and the test waits on a ResultReceiver for the service's
 * answer. A local CollectionServer acts as the upload host and records the path of the upload.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.server.CollectionServer;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {

    /**
     * A request handed to ForegroundService starts ClarisiteService with the request as the Intent's
     * extras; the service uploads its events and answers through the request's receiver.
     */
    @Test
    public void startedServiceHandlesRequest() throws Exception {
        CollectionServer server = new CollectionServer(0).start();
        Application app = RuntimeEnvironment.getApplication();
        Map<String, Object> settings = new HashMap<>();
        settings.put("appId", "app-1");
        settings.put("mainHost", server.url());
        BlockingQueue<Bundle> answers = new LinkedBlockingQueue<>();
        // With a null handler, onReceiveResult runs on the thread that sends the result, and the
        // blocking queue carries the Bundle over to the test thread.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                answers.add(resultData);
            }
        };
        ForegroundService transport = new ForegroundService(ClarisiteService.class);
        Bundles.BundleBuilder request = transport.createBuilder(app);
        request.putInt("Request", 0);
        request.putParcelable("receiver", receiver);
        // The settings object must be Parcelable to travel in the bundle, otherwise this cast
        // throws.
        request.putParcelable("agentMetadata", (Parcelable) TestDoubles.settings(settings));
        request.putArrayList("events", new ArrayList<>(Collections.singletonList(new ParcelableEvent(
                new AnalyticsEventImpl("s-1", EventType.userEvent, "{\"a\":1}", null, 2, null, null, 0, null)))));

        // Robolectric records the started service instead of running it, so getNextStartedService
        // retrieves the Intent built here.
        transport.populateBundle(app, request);
        Intent started = shadowOf(app).getNextStartedService();
        // The service is created and given start id 1 with no flags, which makes it process the
        // request in the Intent's extras.
        Robolectric.buildService(ClarisiteService.class, started).create().startCommand(0, 1);
        // If no answer arrives within 20 seconds, poll returns null and the asserts below fail on
        // it.
        Bundle answer = answers.poll(20, TimeUnit.SECONDS);
        server.stop();

        assertEquals(ClarisiteService.class.getName(), started.getComponent().getClassName());
        assertTrue(answer.getBoolean("result"));
        assertEquals(1, answer.getInt("completedEvents"));
        // The upload path is built from the app id, the event's session "s-1" and its counter 2.
        assertEquals("/app-1/s-1/json/2", server.received().get(0).path);
    }
}
