/*
 * Drives RemoteLogger through configuration reloads: the logger keeps recent entries and forwards
 * log events to the transport only after a fetched configuration turns remote logging on. setUp
 * wires an event router lookup in which id 12 returns the ConfigSource and every other id returns
 * a sink that records Debug events into sent. It then registers features and the logger with the
 * same RemoteConfig, features first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class RemoteLoggerTest {

    private final List<EventData> sent = new ArrayList<>();
    /**
     * The US locale fixes how the %s and %d arguments are formatted, whatever the machine's
     * locale.
     */
    private final RemoteLogger logger = new RemoteLogger(Locale.US, false);
    private final ConfigSource features = new ConfigSource();
    private final RemoteConfig remoteConfig = new RemoteConfig();

    @Before
    public void setUp() {
        AppContextHolder.setAppContext(RuntimeEnvironment.getApplication());
        EventRouter transport = TestDoubles.eventSink(EventRouter.EventType.Debug, sent);
        logger.onEvent(id -> id == 12 ? features : transport);
        remoteConfig.addListener(features);
        remoteConfig.addListener(logger);
    }

    /** Events wait until a fetched config enables remote logging; they carry the recent entries; excluded ids stay out. */
    @Test
    public void handsOnEventsOnceServerConfigEnablesRemoteLogging() throws Exception {
        // Four entries before any config, at levels d, v, s and s; the v entry never appears in
        // any later event.
        logger.log('d', "opened %s", "cart");
        logger.log('v', "not kept");
        logger.log('s', "failure %d", 7);
        logger.log('s', "excluded");
        // A type 1 reload, even with enabled true, sends nothing.
        remoteConfig.reloadConfig("{\"remoteLog\":{\"enabled\":true}}", 1);
        assertTrue(sent.isEmpty());

        // Type 0 with level i and an exclude list holding the String hashCode of excluded: failure
        // 7 is sent with opened cart as its only earlier entry, and excluded, matched by that
        // hash, is not sent as an event.
        remoteConfig.reloadConfig("{\"remoteLog\":{\"logLevel\":\"i\",\"exclude\":[" + "excluded".hashCode() + "]}}", 0);
        assertEquals(1, sent.size());
        assertEquals("logEvent", sent.get(0).name);
        assertEquals("failure 7", sent.get(0).getField("message"));
        assertEquals(Collections.singletonList("opened cart"), messages(sent.get(0)));
        // Notifying again with the same config does not resend the queue, so the count stays at 1.
        remoteConfig.notifyListeners(remoteConfig.getConfig());
        assertEquals(1, sent.size());

        // The d entry is not sent and is missing from later prev lists; the s entry is sent at
        // once, carrying opened cart, failure 7 and excluded in log order.
        logger.log('d', "below the level");
        logger.log('s', "now %s", "direct");
        assertEquals(2, sent.size());
        assertEquals(Arrays.asList("opened cart", "failure 7", "excluded"), messages(sent.get(1)));
        assertEquals("now direct", sent.get(1).getField("message"));
    }

    /**
     * Reads the message of each map in the event's prev field, in list order.
     */
    private static List<Object> messages(EventData event) {
        return ((List<Map>) event.getField("prev")).stream().map(m -> m.get("message")).collect(Collectors.toList());
    }

    /** Without batch reporting the queued events are dropped and logging stops. */
    @Test
    public void dropsEventsWhenBatchReportingIsOff() throws Exception {
        // batchReporting false discards the queued entry, later entries are not kept, and
        // collectRecentMessages returns empty.
        logger.log('s', "failure");
        remoteConfig.reloadConfig("{\"batchReporting\":false}", 0);
        logger.log('s', "after");

        assertTrue(sent.isEmpty());
        assertTrue(logger.collectRecentMessages().isEmpty());
    }
}
