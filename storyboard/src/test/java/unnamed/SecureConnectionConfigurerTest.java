/*
 * Verifies that configure installs FallbackHostnameVerifier on an HTTPS connection, and that this
 * verifier refuses a host whose session throws SSLPeerUnverifiedException. On that refusal it
 * writes false under httpsHostVerified in the plugin settings map.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

@RunWith(RobolectricTestRunner.class)
public class SecureConnectionConfigurerTest {

    /** HTTPS connections get the verifier, which refuses an unverified host and records it in the settings. */
    @Test
    public void verifierRecordsFailedHostCheck() throws Exception {
        Map<String, Object> settings = new HashMap<>();
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://collector.test/config").openConnection();
        new SecureConnectionConfigurer(TestDoubles.pluginStore(settings)).configure(connection);
        // Every method of this session proxy throws SSLPeerUnverifiedException, so any lookup of
        // the peer's certificates by the verifier fails.
        SSLSession unverified = (SSLSession) Proxy.newProxyInstance(SSLSession.class.getClassLoader(), new Class[] {SSLSession.class}, (proxy, method, args) -> {
            throw new SSLPeerUnverifiedException("no certificate");
        });

        assertTrue(connection.getHostnameVerifier() instanceof SecureConnectionConfigurer.FallbackHostnameVerifier);
        assertFalse(connection.getHostnameVerifier().verify("collector.test", unverified));
        assertEquals(false, settings.get("httpsHostVerified"));
    }
}
