/*
 * Installs, on HTTPS connections only, a hostname verifier that defers to the platform default
 * and, when a host fails, logs a warning and records httpsHostVerified as false in the config
 * metadata. The default's verdict is returned unchanged, so a failing host is still rejected.
 */
package unnamed;

import java.net.HttpURLConnection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class SecureConnectionConfigurer implements ConnectionConfigurer {

    public static final Logger LOG = LoggerFactory.getLogger(SecureConnectionConfigurer.class);
    public final ConfigMap config;

    public static class FallbackHostnameVerifier implements HostnameVerifier {
        public final ConfigMap config;

        public FallbackHostnameVerifier(final ConfigMap config) {
            this.config= config;
        }

        @Override
        public boolean verify(String hostname, SSLSession session) {
            // The default is fetched at each verification, so a later
            // HttpsURLConnection.setDefaultHostnameVerifier applies; success writes no metadata.
            final HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
            final boolean verified = hv.verify(hostname, session);
            if(!verified) {
                SecureConnectionConfigurer.getLogger().log(
                        'w', "Failed verifying host %s using DefaultHostnameVerifier", hostname);
                config.putMetadata("httpsHostVerified", false);
            }
            return verified;
        }
    }

    public SecureConnectionConfigurer(final ConfigMap config) {
        this.config = config;
    }

    @Override
    public void configure(HttpURLConnection connection) {
        if (connection instanceof HttpsURLConnection) {
            final HttpsURLConnection httpsURLConnection = (HttpsURLConnection) connection;

            // Each configured connection gets its own verifier sharing the same config.
            final HostnameVerifier hostnameVerifier = new FallbackHostnameVerifier(config);
            httpsURLConnection.setHostnameVerifier(hostnameVerifier);
        }
    }

    public static Logger getLogger() {
        return LOG;
    }
}
