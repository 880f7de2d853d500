/*
 * Checks the server URLs that UrlBuilder assembles from a host, an app id, a session, a node and a
 * sequence number.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UrlBuilderTest {
    final UrlBuilder urls = new UrlBuilder();

    /**
     * Every URL starts at the host's base path and app id, and keeps the host's query (the cuid that
     * UrlUtils adds); uploads add the node once one is known.
     */
    @Test
    public void buildsServerUrls() {
        // The host's trailing slash is not doubled, and the space in "app 1" is escaped as %20 in
        // the path.
        assertEquals("https://h.test/c/app%201/config", urls.buildConfigUrl("https://h.test/c/", "app 1"));
        assertEquals("https://h.test/app/keys", urls.buildKeyConfigUrl("https://h.test", "app"));
        // With a null node the batch URL has no query.
        assertEquals("https://h.test/app/s1/batch", urls.buildBatchUrl("https://h.test", "app", "s1", null));
        assertEquals("https://h.test/app/s1/json/4?node=n2", urls.buildJsonUrl("https://h.test", "app", "s1", "n2", 4));
        // The cuid query from appendCuid (space encoded as +) is kept, and node is joined to it
        // with &.
        assertEquals("https://h.test/app/s1/screenshot/5?cuid=u+7&node=n2", urls.buildScreenshotUrl(UrlUtils.appendCuid("https://h.test/", "u 7"), "app", "s1", "n2", 5));
    }
}
