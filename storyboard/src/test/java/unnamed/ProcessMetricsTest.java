/*
 * Tests ProcessMetricsCollector and StatsDataProcessor on Robolectric. setUp installs the app
 * context and a sticky battery broadcast, writes a fake process stat file to a temp file, and
 * builds the CPU sampler and collector over it. `configure` must send the same config to the
 * service found at key 12 and to the collector before process is called. CPU share comes from the
 * change in ticks in the stat file over advanced clock time.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProcessMetricsTest {
    /**
     * One tracker is shared by every process call in a test.
     */
    private final AnimationSegmentTracker context = new AnimationSegmentTracker();
    private ServiceLocator services;
    private File stat;
    private CpuSampler sampler;
    private ProcessMetricsCollector metrics;

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppContextHolder.setAppContext(activity.getApplication());
        // The broadcast is sticky, so anything that asks for battery state later gets level 42 out
        // of scale 100, asserted below as 42.0.
        activity.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100));
        services = TestDoubles.services(activity);
        // The file is given starting ticks of 100 user and 50 system before CpuSampler is built
        // over it.
        stat = File.createTempFile("stat", null);
        cpuTicks(100, 50);
        sampler = new CpuSampler(stat);
        metrics = new ProcessMetricsCollector(services, sampler);
    }

    private void cpuTicks(int user, int system) throws Exception {
        // This follows the /proc/[pid]/stat layout: the name in parentheses contains a space, and
        // user and system ticks are the 14th and 15th fields, after ten zero fields.
        Files.write(stat.toPath(), ("1 (my app) S 0 0 0 0 0 0 0 0 0 0 " + user + " " + system + " 0 0").getBytes());
    }

    private void configure(String json) throws Exception {
        RemoteConfig2 config = NetworkCaptureTest.config(json);
        ((ConfigSource) services.getService(12)).onConfig(config);
        metrics.onConfig(config);
    }

    /** Asked for, CPU share, memory and battery go into each event's metrics; stats counters are drained into the next event. */
    @Test
    public void metricsAndStatsAttached() throws Exception {
        configure("{\"cpuProfiling\":true,\"monitorMetrics\":{}}");
        // The total rises from 150 to 250 ticks while the clock moves 2000 ms. collectCpuSamples
        // then records the share that is asserted as 50.
        cpuTicks(200, 50);
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
        sampler.collectCpuSamples();
        UserActionEvent event = new UserActionEvent("tap", EventType.userEvent);
        metrics.process(InputEventType.EventType.Touch, event, context);

        JSONObject json = event.getTimer().json;
        assertEquals(50, json.getJSONArray("cpu").getInt(0));
        assertEquals(42.0, json.getDouble("batteryLevel"), 0.01);
        assertTrue(json.has("usedMemory"));

        // The counter is incremented once before processing, so draw/views reads 1 in the first
        // event.
        CounterStore counters = (CounterStore) services.getService(33);
        counters.increment("draw", "views");
        StatsDataProcessor stats = new StatsDataProcessor(services);
        stats.process(InputEventType.EventType.Touch, event, context);
        assertEquals(Collections.singletonMap("draw", Collections.singletonMap("views", 1)), event.getExtras().get("statsData"));
        assertTrue(event.getJsonPayload().has("model"));
        UserActionEvent next = new UserActionEvent("tap", EventType.userEvent);
        stats.process(InputEventType.EventType.Touch, next, context);
        // The first process call drained the counters, so the next event gets an empty statsData
        // map.
        assertTrue(((Map) next.getExtras().get("statsData")).isEmpty());
    }

    /** Metrics the configuration turns off stay out; debug events get neither metrics nor stats. */
    @Test
    public void metricsOffOrDebugLeftOut() throws Exception {
        // cpuProfiling is on, but each metric is turned off on its own, so none of the three keys
        // appears.
        configure("{\"cpuProfiling\":true,\"monitorMetrics\":{\"cpu\":false,\"memory\":false,\"battery\":false}}");
        UserActionEvent event = new UserActionEvent("tap", EventType.userEvent);
        metrics.process(InputEventType.EventType.Touch, event, context);
        JSONObject json = event.getTimer().json;
        assertFalse(json.has("cpu") || json.has("batteryLevel") || json.has("usedMemory"));

        UserActionEvent debug = new UserActionEvent("debug", EventType.debug);
        metrics.process(InputEventType.EventType.Debug, debug, context);
        new StatsDataProcessor(services).process(InputEventType.EventType.Debug, debug, context);
        // The debug event is left with no timer and no extras, so neither processor touched it.
        assertNull(debug.getTimer());
        assertNull(debug.getExtras());
    }
}
