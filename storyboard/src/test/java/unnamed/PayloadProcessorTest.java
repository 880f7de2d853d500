/*
 * Tests PayloadProcessor on PayLoad events that carry an HttpRequestMetric. `payloadEvent` builds
 * an event with an Authorization header, a Cookie header and an empty JSON response body. Each
 * test configures a processor, runs process with a trigger type, and reads the masked URL, headers
 * and duration from the interaction target's JSON. The tests also cover the Discard result for an
 * event with no exchange, the -1 duration for a slow exchange, and non-PayLoad triggers that are
 * left alone.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PayloadProcessorTest {

    /**
     * The header map and its lists are a mutable HashMap and ArrayLists, so masking one header and
     * excluding another, as the tests assert, can change them. The request has no body; the
     * response body is the two bytes of "{}".
     */
    private static UserActionEvent payloadEvent(String url, long durationMs) {
        Map<String, List<String>> headers = new HashMap<>();
        headers.put("Authorization", new ArrayList<>(Arrays.asList("Bearer xyz")));
        headers.put("Cookie", new ArrayList<>(Arrays.asList("sid=1")));
        HttpMessage request = new HttpMessage(headers, null, 0L, false, 0);
        HttpMessage response = new HttpMessage(new HashMap<>(), "{}".getBytes(), 2L, false, 0);
        UserActionEvent event = new UserActionEvent("payload", EventType.userEvent);
        event.setDeviceInfo(new HttpRequestMetric(url, "GET", 200, request, response, durationMs, 0L, 1));
        return event;
    }

    /** Masking rules (and the top-level patterns) mask the values after the named path segments and query parameters; headers are masked and dropped. */
    @Test
    public void payloadMasksUrlAndHeaders() throws Exception {
        PayloadProcessor processor = new PayloadProcessor();
        // The top-level pattern names the page parameter. The /users rule adds the path segment
        // users and the parameter token, masks Authorization and excludes Cookie.
        processor.onConfig(NetworkCaptureTest.config("{\"rawCapture\":{\"urlPathAndParamsToMask\":[\"page\"],\"masking\":[{\"urlRegex\":\"/users\","
                + "\"urlPathAndParamsToMask\":[\"users\",\"token\"],\"headersToMask\":[\"Authorization\"],"
                + "\"headersToExclude\":[\"Cookie\"]}]}}"));
        UserActionEvent event = payloadEvent("https://api.example.com/users/42/orders?token=abc&page=2", 120);

        assertEquals(EventProcessor2.ProcessResult.Processed, processor.process(InputEventType.EventType.PayLoad, event, new AnimationSegmentTracker()));
        JSONObject json = event.getInteractionTarget().toJsonObject();
        // Each mask has as many characters as the value it replaces: 42 becomes **, abc becomes
        // *** and 2 becomes *. page is masked by the top-level list alongside the rule's own
        // entries.
        assertEquals("https://api.example.com/users/**/orders?token=***&page=*", json.getString("url"));
        JSONObject headers = json.getJSONObject("request").getJSONObject("headers");
        // The ten characters of "Bearer xyz" become ten zeros.
        assertEquals("0000000000", headers.getJSONArray("Authorization").getString(0));
        assertFalse(headers.has("Cookie"));
        assertEquals(120, json.getLong("duration"));
    }

    /** A payload event without its exchange is dropped; one over three minutes keeps no duration; other triggers pass untouched. */
    @Test
    public void payloadErrorPaths() throws Exception {
        PayloadProcessor processor = new PayloadProcessor();
        AnimationSegmentTracker context = new AnimationSegmentTracker();
        // The event has no HttpRequestMetric attached, so it is discarded.
        assertEquals(EventProcessor2.ProcessResult.Discard, processor.process(InputEventType.EventType.PayLoad, new UserActionEvent("payload", EventType.userEvent), context));

        UserActionEvent slow = payloadEvent("https://api.example.com/users/42", 240000);
        processor.process(InputEventType.EventType.PayLoad, slow, context);
        // 240000 ms is four minutes, above the three-minute limit, so the duration is written as
        // -1.
        assertEquals(-1, slow.getInteractionTarget().toJsonObject().getLong("duration"));

        UserActionEvent touch = payloadEvent("https://api.example.com/users/42", 1);
        // The Touch event carries an exchange too, yet no interaction target is built. Only the
        // PayLoad trigger turns the exchange into a target.
        assertEquals(EventProcessor2.ProcessResult.Processed, processor.process(InputEventType.EventType.Touch, touch, context));
        assertNull(touch.getInteractionTarget());
    }

    /** A payload event without a request passes a rule that drops request bodies. */
    @Test
    public void payloadWithoutRequestPassesDropRule() throws Exception {
        PayloadProcessor processor = new PayloadProcessor();
        processor.onConfig(NetworkCaptureTest.config("{\"rawCapture\":{\"masking\":[{\"urlRegex\":\"/users\","
                + "\"request\":{\"actions\":[{\"actionType\":\"dropPayload\"}]}}]}}"));
        UserActionEvent event = new UserActionEvent("payload", EventType.userEvent);
        HttpMessage response = new HttpMessage(new HashMap<>(), "{}".getBytes(), 2L, false, 0);
        // The request is null while the rule drops request payloads; the event must still be
        // processed without failing.
        event.setDeviceInfo(new HttpRequestMetric("https://api.example.com/users/42", "GET", 200, null, response, 5, 0L, 1));

        assertEquals(EventProcessor2.ProcessResult.Processed, processor.process(InputEventType.EventType.PayLoad, event, new AnimationSegmentTracker()));
    }
}
