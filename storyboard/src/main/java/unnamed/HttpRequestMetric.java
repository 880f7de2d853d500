/*
 * Holds the data of one network call: url, method, status code, optional request and response
 * messages, duration, start time and a protocol code. All fields except url are fixed at
 * construction, and the constructor rejects any protocol code other than 1 or 2, so every instance
 * carries a valid protocol.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Model object for network metrics
 */
public class HttpRequestMetric {
    public final String method;
    public final HttpMessage request;
    public final HttpMessage response;
    public final long duration;
    public final long startTime;
    public final int statusCode;
    public final int protocol;
    /**
     * url is the only non-final field, since setUrl can replace it after construction.
     */
    public String url;

    /**
     * Either message may be null. An invalid protocol such as 3 throws IllegalArgumentException
     * from the constructor, so no instance with that value is ever returned.
     */
    public HttpRequestMetric(String url,
                             String method, int statusCode, @Nullable HttpMessage request, @Nullable HttpMessage response,
                             long duration, long startTime,
                             int protocol) {
        this.url = url;
        this.method = method;
        this.statusCode = statusCode;
        this.request = request;
        this.response = response;
        this.duration = duration;
        this.startTime = startTime;
        // 1: javanet, 2: okhttp
        if (protocol != 1 && protocol != 2) {
            throw new IllegalArgumentException("Supporting only javanet and okhttp");
        }
        // This runs only after the check passes, so the field is always 1 or 2.
        this.protocol = protocol;

    }

    public long getDuration() {
        return duration;
    }

    /**
     * No check is made here, so a null replaces the url as it is.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    /**
     * This is null when no request message was given at construction.
     */
    @Nullable
    public HttpMessage getRequest() {
        return request;
    }

    /**
     * This is null when no response message was given at construction.
     */
    @Nullable
    public HttpMessage getResponse() {
        return response;
    }

    public int getProtocol() {
        return protocol;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getUrl() {
        return url;
    }

    @NonNull
    @Override
    public String toString() {
        // statusCode and protocol are left out; absent request or response print as null.
        return String.format("[url=%s; method=%s; request=%s; response=%s; duration=%d; startTime=%d]",
                url,
                method,
                request,
                response,
                duration,
                startTime);
    }
}
