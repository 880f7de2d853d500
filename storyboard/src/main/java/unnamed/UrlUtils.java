/*
 * Stateless static helpers: one validates a URL, the other appends a cuid query parameter.
 */
package unnamed;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Checks and extends the server URLs given to the SDK.
 */
public final class UrlUtils {
    private UrlUtils() {
    }

    /** An http or https URL with a host. */
    public static boolean isValidUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            URL parsed = new URL(url);
            return ("http".equals(parsed.getProtocol()) || "https".equals(parsed.getProtocol()))
                    && !TextUtils.isEmpty(parsed.getHost());
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /** Adds the customer user id as the "cuid" query parameter; an empty cuid leaves url as it is. */
    public static String appendCuid(String url, String cuid) {
        if (url == null || TextUtils.isEmpty(cuid)) {
            return url;
        }
        return url + (url.indexOf('?') < 0 ? '?' : '&') + "cuid=" + HttpClient.encode(cuid);
    }
}
