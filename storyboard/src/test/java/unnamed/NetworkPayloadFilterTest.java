/*
 * Tests how NetworkPayloadFilter picks a capture rule for an exchange and how MaskingHelper masks
 * a body. The `filter` helper builds a filter from a rawCapture JSON fragment, and `exchange`
 * builds a GET transaction that has one content-type header. The tests pass these to
 * findMatchingRule, findRuleForUrl or filterUrlPayloads and check which rule comes back, if any.
 * Masking is checked by wrapping a body in an HttpMessage and passing it to applyMask with the
 * pattern of the rule's field action. Each test builds its own filter, so the tests share no
 * state.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The rawCapture rules: which exchanges are captured, and how matching bodies are masked. */
@RunWith(RobolectricTestRunner.class)
public class NetworkPayloadFilterTest {

    /**
     * Wraps the fragment as the value of rawCapture inside a whole config object, so callers pass
     * only the inner JSON. onConfig has to run before any lookup, because the rules are built from
     * the config.
     */
    static NetworkPayloadFilter filter(String rawCapture) throws Exception {
        NetworkPayloadFilter filter = new NetworkPayloadFilter();
        filter.onConfig(NetworkCaptureTest.config("{\"rawCapture\":" + rawCapture + "}"));
        return filter;
    }

    /**
     * The header key is written in lowercase. The numeric arguments after the headers are fixed
     * values that no test varies.
     */
    static HttpTransaction exchange(String url, int status, String responseType) throws Exception {
        Map<String, List<String>> headers = Collections.singletonMap("content-type", Collections.singletonList(responseType));
        return new HttpTransaction(new URL(url), "GET", status, null, headers, 0, 10, 0, 5);
    }

    /** Status codes, hosts, content types and URL patterns each reject; top-level filters form a last rule. */
    @Test
    public void rulesFilterExchanges() throws Exception {
        // One explicit rule plus a top-level hosts list. The asserts below show that filterRules
        // then holds two entries: the explicit rule at index 0 and a rule built from the top-level
        // filters at index 1.
        NetworkPayloadFilter filter = filter("{\"hosts\":[\"other.org\"],\"filteringRules\":[{\"statusCodes\":[200],"
                + "\"hosts\":[\"example.com\"],\"contentType\":[\"json\"],\"urlRegexToInclude\":[\"/API/\"]}]}");
        PayloadFilterRule first = (PayloadFilterRule) filter.filterRules.get(0);

        // This matches only because every condition holds: status 200, the host api.example.com
        // falls under example.com, the content type contains json despite its charset suffix, and
        // /api/ is found although the pattern is written /API/, so the URL pattern is applied
        // without regard to case.
        assertSame(first, filter.findMatchingRule(exchange("https://api.example.com/api/items", 200, "application/json; charset=utf-8")));
        // Each of the next three asserts breaks exactly one condition: the status (500), the
        // content type (text/html) or the URL pattern (/web/).
        assertNull(filter.findMatchingRule(exchange("https://api.example.com/api/items", 500, "application/json")));
        assertNull(filter.findMatchingRule(exchange("https://api.example.com/api/items", 200, "text/html")));
        assertNull(filter.findMatchingRule(exchange("https://api.example.com/web/items", 200, "application/json")));
        // The path contains /api/ and every other condition holds, yet no rule is returned, so a
        // check other than the include pattern turns this URL away.
        assertNull(filter.findMatchingRule(exchange("https://api.example.com/api/thickclient", 200, "application/json")));
        // A 404 on other.org falls through to the rule built from the top-level filters. The same
        // URL with status 200 matches nothing.
        assertSame(filter.filterRules.get(1), filter.findMatchingRule(exchange("https://other.org/x", 404, "text/html")));
        assertNull(filter.findMatchingRule(exchange("https://other.org/x", 200, "text/html")));
        // findRuleForUrl looks at the URL alone; a host named by neither rule gives null.
        assertNull(filter.findRuleForUrl(new URL("https://third.net/api/")));
    }

    /** A 100 % rule keeps every exchange and a 0 % rule none. */
    @Test
    public void sampleRateBoundsHold() throws Exception {
        // An empty statusCodes list still lets the 200 exchange through. The loop repeats 2000
        // times so that a random draw at either bound would show up as a stray result.
        NetworkPayloadFilter all = filter("{\"filteringRules\":[{\"sampleRate\":100,\"statusCodes\":[]}]}");
        NetworkPayloadFilter none = filter("{\"filteringRules\":[{\"sampleRate\":0,\"statusCodes\":[]}]}");
        HttpTransaction event = exchange("https://example.com/", 200, "text/plain");
        for (int i = 0; i < 2000; i++) {
            assertNotNull(all.findMatchingRule(event));
            assertNull(none.findMatchingRule(event));
        }
    }

    /** A masking rule applies to the URLs its pattern finds; its field action masks JSON values, also in a cut body. */
    @Test
    public void maskingRulesMaskBodyFields() throws Exception {
        // One masking rule for /login: it masks the Authorization header, masks request fields
        // matching "pass", and drops the response payload.
        NetworkPayloadFilter filter = filter("{\"masking\":[{\"urlRegex\":\"/login\",\"headersToMask\":[\"Authorization\"],"
                + "\"request\":{\"actions\":[{\"actionType\":\"maskField\",\"pattern\":\"pass\"}]},"
                + "\"response\":{\"actions\":[{\"actionType\":\"dropPayload\"}]}}]}");
        // /home does not contain /login. The next call matches although it is written LOGIN and
        // carries a query string.
        assertTrue(filter.filterUrlPayloads("https://example.com/home").isEmpty());
        List<MaskingRule> rules = filter.filterUrlPayloads("https://example.com/LOGIN?user=bob");
        assertEquals(1, rules.size());
        MaskingRule rule = rules.get(0);
        assertEquals(Collections.singletonList("Authorization"), new ArrayList<>(rule.getMaskedHeaders()));
        // The dropPayload action reports type 1; the maskField action checked next reports type 2.
        assertEquals(1, rule.getResponseRules().iterator().next().getType());
        MaskAction field = rule.getRequestRules().iterator().next();
        assertEquals(2, field.getType());

        List<byte[]> patterns = Collections.singletonList(field.getPattern());
        // Only the matched value changes: the six characters of "secret" become six zeros, with
        // the quotes kept, and the other key and value stay as they were.
        assertArrayEquals("{\"user\":\"bob\",\"password\":\"000000\"}".getBytes(), mask("{\"user\":\"bob\",\"password\":\"secret\"}", patterns));
        // The body is cut off with no closing quote. The four characters from the opening quote to
        // the end, "sec with its quote, become four zeros.
        assertArrayEquals("{\"password\":0000".getBytes(), mask("{\"password\":\"sec", patterns));
        // A form-encoded body has no quoted JSON key, so nothing is masked.
        assertArrayEquals("password=secret".getBytes(), mask("password=secret", patterns));
    }

    /** A configuration's caseSensitiveRegex applies to its own masking patterns. */
    @Test
    public void maskingFollowsTheCaseSetting() throws Exception {
        // With caseSensitiveRegex set, /login no longer finds LOGIN, so no masking rule applies.
        NetworkPayloadFilter filter = filter("{\"caseSensitiveRegex\":true,\"masking\":[{\"urlRegex\":\"/login\"}]}");
        assertTrue(filter.filterUrlPayloads("https://example.com/LOGIN").isEmpty());
    }

    /**
     * body.length() counts characters, which equals the byte count only for ASCII bodies like the
     * ones used here. The headers are null and the remaining arguments are fixed.
     */
    static byte[] mask(String body, List<byte[]> patterns) {
        HttpMessage message = new HttpMessage(null, body.getBytes(), body.length(), false, 0);
        return new MaskingHelper().applyMask(message, patterns).getPayload();
    }
}
