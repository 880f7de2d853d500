/*
 * Snapshots one HTTP exchange into final fields, either from an OkHttp Response or from separate
 * values. Both constructors pass headers through headerMap, so each transaction owns a fresh
 * TreeMap that can be edited and looked up in any case.
 */
package unnamed;

import java.io.IOException;
import java.net.URL;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * A finished HTTP exchange as the filter rules see it: URL, method, status, headers, body lengths
 * and its start and end times (System.currentTimeMillis). Header maps are mutable and ignore the
 * case of names.
 */
public class HttpTransaction {
    /** Header name order: case-insensitive, with java.net's null status-line key first. */
    public static final Comparator<String> HEADER_ORDER = Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER);

    public final URL url;
    public final String requestMethod;
    public final int statusCode;
    public final Map<String, List<String>> requestHeaders;
    public final Map<String, List<String>> responseHeaders;
    public final long requestContentLength;
    public final long responseContentLength;
    public final long startTime;
    public final long endTime;

    /** An OkHttp exchange; a body of unknown length counts as -1. */
    public HttpTransaction(Response response, long startTime, long endTime) throws IOException {
        // The request body is null for methods sent without one, and the response body may be null
        // too; either null counts as length 0.
        RequestBody requestBody = response.request().body();
        ResponseBody responseBody = response.body();
        // HttpUrl.url() converts to java.net.URL, so both constructors store the same type.
        this.url = response.request().url().url();
        this.requestMethod = response.request().method();
        this.statusCode = response.code();
        this.requestHeaders = headerMap(response.request().headers().toMultimap());
        this.responseHeaders = headerMap(response.headers().toMultimap());
        this.requestContentLength = requestBody != null ? requestBody.contentLength() : 0L;
        // contentLength may throw IOException, which escapes this constructor.
        this.responseContentLength = responseBody != null ? responseBody.contentLength() : 0L;
        // Times are stored as given; nothing checks that endTime is not before startTime.
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public HttpTransaction(URL url, String requestMethod, int statusCode, Map<String, List<String>> requestHeaders,
                           Map<String, List<String>> responseHeaders, long requestContentLength,
                           long responseContentLength, long startTime, long endTime) {
        this.url = url;
        this.requestMethod = requestMethod;
        this.statusCode = statusCode;
        // The map is copied, so edits to it leave the caller's map alone, but the value lists are
        // still the caller's.
        this.requestHeaders = headerMap(requestHeaders);
        this.responseHeaders = headerMap(responseHeaders);
        this.requestContentLength = requestContentLength;
        this.responseContentLength = responseContentLength;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /** A mutable copy of the headers, whose names match in any case. */
    public static Map<String, List<String>> headerMap(Map<String, List<String>> headers) {
        // Names differing only in case collapse into one key. Example: given Accept -> [a] and
        // accept -> [b], the map keeps one entry whose value is whichever putAll inserted last.
        Map<String, List<String>> map = new TreeMap<>(HEADER_ORDER);
        // A null input yields an empty map, never null.
        if (headers != null) {
            map.putAll(headers);
        }
        return map;
    }

    public URL getUrl() {
        return url;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Map<String, List<String>> getRequestHeaders() {
        return requestHeaders;
    }

    public Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }

    public long getRequestContentLength() {
        return requestContentLength;
    }

    public long getResponseContentLength() {
        return responseContentLength;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
