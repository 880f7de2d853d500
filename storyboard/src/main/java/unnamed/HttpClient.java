/*
 * Every request goes through send. It opens the connection with the capture hooks' delegate
 * handler, lets configurer adjust it, sets the method and headers, writes the body and reads the
 * whole answer as UTF-8. It then updates counters and hands cookies and the auth token to tokens
 * before disconnecting. get only builds a query string in front of send, and post passes its
 * arguments straight through. No exception leaves send: any IOException or RuntimeException, even
 * one raised while reading the answer, becomes status -1.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Sends the SDK's requests to the collection server over HttpURLConnection. The request headers
 * give the Cookie header and the session key; a compressed POST body is gzipped. A request that
 * fails before the server answers gives status -1 with the error text as its body. The tokens an
 * answer carries (its Set-Cookie cookies, and the auth token header) go to the token listener: as
 * the session's own tokens for the main host's requests (those with compressed headers), else as
 * the additional host's.
 */
public class HttpClient {
    public static final Logger LOG = LoggerFactory.getLogger(HttpClient.class);
    /** The response header that names the server node which took a request. */
    public static final String NODE_ID_HEADER = "X-Acme-Node-Id";
    public static final String SESSION_KEY_HEADER = "X-Acme-Session-Key";
    public static final String AUTH_TOKEN_HEADER = "X-Acme-Auth-Token";

    /** Sets up each connection before it opens; may be null. */
    public final ConnectionConfigurer configurer;
    /** Takes the tokens of each answer; may be null. */
    public final TokenListener tokens;

    public HttpClient(ConnectionConfigurer configurer, TokenListener tokens) {
        this.configurer = configurer;
        this.tokens = tokens;
    }

    /** GETs the url with params (may be null) added as its query. */
    public HttpResponse get(String url, RequestHeaders requestHeaders, Map params) {
        StringBuilder query = new StringBuilder();
        if (params != null) {
            for (Object o : params.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                // The first pair starts with '?', or with '&' when url already has a query; later
                // pairs always use '&'. Example: url .../p with params a=1 and b="x y" gives
                // .../p?a=1&b=x+y, in the map's iteration order.
                query.append(query.length() == 0 ? (url.indexOf('?') < 0 ? '?' : '&') : '&');
                query.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
            }
        }
        return send("GET", url + query, null, null, requestHeaders, null);
    }

    /**
     * POSTs body with the given headers. counters (may be null) gets the bytes sent added to its
     * count and the milliseconds taken to its total.
     */
    public HttpResponse post(String url, byte[] body, Map headers, RequestHeaders requestHeaders, CounterPair counters) {
        return send("POST", url, body, headers, requestHeaders, counters);
    }

    public final HttpResponse send(String method, String url, byte[] body, Map headers,
                                   RequestHeaders requestHeaders, CounterPair counters) {
        HttpURLConnection connection = null;
        long start = System.currentTimeMillis();
        try {
            connection = (HttpURLConnection) unhooked(url).openConnection();
            if (configurer != null) {
                configurer.configure(connection);
            }
            connection.setRequestMethod(method);
            if (headers != null) {
                for (Object o : headers.entrySet()) {
                    Map.Entry entry = (Map.Entry) o;
                    // Null header values are skipped rather than sent as the text null.
                    if (entry.getValue() != null) {
                        connection.setRequestProperty((String) entry.getKey(), String.valueOf(entry.getValue()));
                    }
                }
            }
            if (requestHeaders != null) {
                if (requestHeaders.value() != null) {
                    // These are set after the caller's headers, so they replace a Cookie or
                    // session key header given in headers.
                    connection.setRequestProperty("Cookie", requestHeaders.value());
                }
                if (requestHeaders.getSessionKey() != null) {
                    connection.setRequestProperty(SESSION_KEY_HEADER, requestHeaders.getSessionKey());
                }
            }
            if (body != null) {
                if (requestHeaders != null && requestHeaders.isCompressed()) {
                    // Only requests whose headers say compressed are gzipped; a body with no
                    // requestHeaders is sent as is.
                    body = gzip(body);
                    connection.setRequestProperty("Content-Encoding", "gzip");
                }
                connection.setDoOutput(true);
                // The fixed length is taken after gzip, so it matches the bytes actually written.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = connection.getResponseCode();
            // For status 400 and above the text comes from the error stream, which may be null and
            // then leaves the body null.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = in == null ? null : new String(readAll(in), StandardCharsets.UTF_8);
            if (counters != null) {
                // Counters are touched only when an answer arrived, and the count is the length
                // written, after compression.
                counters.addCount(body == null ? 0 : body.length);
                counters.addTotal(System.currentTimeMillis() - start);
            }
            if (tokens != null) {
                // A request without requestHeaders counts as a main-host request.
                passTokens(connection, requestHeaders == null || requestHeaders.isCompressed());
            }
            return new HttpResponse(code, text, connection.getHeaderField(NODE_ID_HEADER));
        } catch (IOException | RuntimeException e) {
            LOG.logException('e', "%s %s failed", e, method, url);
            // The error message becomes the body; an exception without a message gives the text
            // null.
            return new HttpResponse(-1, String.valueOf(e.getMessage()), null);
        } finally {
            if (connection != null) {
                // Releases the connection on every path, successful and -1 alike.
                connection.disconnect();
            }
        }
    }

    /**
     * The url with the handler that the network capture hooks wrap (URL's own while none is
     * hooked), so that the SDK's own requests are not captured as the app's.
     */
    public static URL unhooked(String url) throws IOException {
        URL target = new URL(url);
        try {
            // Reads the static handler map through reflection. When the field was not found, or
            // the protocol's handler is not an interceptor, the URL keeps its default handler.
            Object handler = UrlHookManager.urlStreamHandlersField == null ? null
                    : ((Map) UrlHookManager.urlStreamHandlersField.get(null)).get(target.getProtocol());
            return handler instanceof UrlHookManager.UrlStreamHandlerInterceptor
                    ? new URL(null, url, ((UrlHookManager.UrlStreamHandlerInterceptor) handler).getDelegate()) : target;
        } catch (IllegalAccessException e) {
            // An unreadable field falls back to the default handler rather than failing the
            // request.
            return target;
        }
    }

    public final void passTokens(HttpURLConnection connection, boolean primary) {
        Map<String, String> cookies = new HashMap<>();
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
            // Header names match in any case; the null status-line key fails this test.
            if ("Set-Cookie".equalsIgnoreCase(field.getKey())) {
                for (String header : field.getValue()) {
                    for (HttpCookie cookie : HttpCookie.parse(header)) {
                        // A cookie name seen twice keeps its last value.
                        cookies.put(cookie.getName(), cookie.getValue());
                    }
                }
            }
        }
        if (!cookies.isEmpty()) {
            tokens.setSessionTokens(cookies, primary);
        }
        // Passed on every answer, as null when the header is absent, even when no cookies came.
        tokens.setAuthToken(connection.getHeaderField(AUTH_TOKEN_HEADER));
    }

    public static String encode(Object value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (IOException e) {
            // UTF-8 is a required charset, so this branch is not reached in practice.
            throw new IllegalStateException(e);
        }
    }

    public static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(data);
        }
        return bytes.toByteArray();
    }

    public static byte[] readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads until read returns -1; an 8192-byte buffer never yields a zero read, and the
            // try closes the stream either way.
            for (int n; (n = stream.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        }
    }

    /** What a request carries besides its body: the cookie header and the session key. */
    public interface RequestHeaders {
        String getSessionKey();

        /** The Cookie header's value. */
        String value();

        /** Whether a POST body is sent gzipped. */
        boolean isCompressed();
    }

    /** The server's answer: status (-1 when none came), body text and the node id header. */
    public static class HttpResponse {
        public final int statusCode;
        public final String body;
        public final String nodeId;

        public HttpResponse(int statusCode, String body, String nodeId) {
            this.statusCode = statusCode;
            this.body = body;
            this.nodeId = nodeId;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public String getBody() {
            return body;
        }

        public String getNodeId() {
            return nodeId;
        }

        /** A 2xx status. */
        public boolean isSuccessful() {
            return statusCode >= 200 && statusCode < 300;
        }
    }
}
