/*
 * Checks how UrlRuleSet loads rules from parsed config and picks the rule for a URL.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UrlRuleSetTest {

    /** Rules load in order without the incomplete ones; the first rule whose matcher the url contains wins. */
    @Test
    public void loadsRulesAndMatchesFirst() throws Exception {
        UrlRuleSet rules = new UrlRuleSet();
        // Of four rules, "/cart" has no type and "/img" has no request or response parts; the test
        // expects both to be left out.
        rules.loadRules(ConfigManager.getInstance().parseConfig("{\"rules\":["
                + "{\"urlMatcher\":\"/cart\",\"req\":[{\"id\":\"r\",\"attributes\":[{\"n\":\"a\"}]}]},"
                + "{\"urlMatcher\":\"/api/\",\"type\":\"json\",\"res\":[{\"id\":\"body\",\"attributes\":[{\"n\":\"total\"}],\"path\":[]}]},"
                + "{\"urlMatcher\":\"/api/cart\",\"type\":\"json\",\"req\":[{\"id\":\"r\",\"attributes\":[{\"n\":\"a\"}]}]},"
                + "{\"urlMatcher\":\"/img\",\"type\":\"json\"}]}"));

        List<UrlRule> loaded = new ArrayList<>(rules.rules);
        // Only the "/api/" and "/api/cart" rules remain, in config order.
        assertEquals(2, loaded.size());
        assertEquals("/api/", loaded.get(0).getUrlMatcher());
        assertEquals("body", loaded.get(0).responseParts.iterator().next().id);
        // The URL contains both remaining matchers; "/api/" comes first and wins.
        assertSame(loaded.get(0), rules.matchRule("https://shop.test/api/cart"));
        // The "/cart" rule was not loaded and no other matcher is contained in this URL, so
        // nothing matches; an empty URL matches nothing either.
        assertNull(rules.matchRule("https://shop.test/cart"));
        assertNull(rules.matchRule(""));
    }
}
