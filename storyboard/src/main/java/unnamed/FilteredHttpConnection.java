/*
 * Wraps a real HTTP connection so each exchange is recorded while the app uses it as normal. Calls
 * that start traffic (connect, the response code and message, and the input and output streams)
 * first run begin to stamp the start time. The stream wrappers count every body byte and copy the
 * head of each body into buffers. finish builds an HttpTransaction and two HttpMessage objects
 * from the counts, the buffers, the captured request headers and the delegate's status and
 * headers, then gives them to the recorder. startTime and recorded, guarded by the instance lock,
 * make begin and finish each take effect only once.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * An HttpURLConnection that forwards every call to the real connection and copies the request
 * headers and up to maxLength bytes of each body on the way. When the response body ends or is
 * closed, or the connection is disconnected, the exchange goes to the EventRecorder once.
 */
public class FilteredHttpConnection extends HttpURLConnection {
    public static final Logger LOG = LoggerFactory.getLogger(FilteredHttpConnection.class);

    public final HttpURLConnection delegate;
    public final EventRecorder recorder;
    public final int maxLength;
    /**
     * Request headers as the app set them, ordered by HttpTransaction.HEADER_ORDER; they are kept
     * here because finish hands them to the transaction.
     */
    public final Map<String, List<String>> requestHeaders = new TreeMap<>(HttpTransaction.HEADER_ORDER);
    public final ByteArrayOutputStream requestBody = new ByteArrayOutputStream();
    public final ByteArrayOutputStream responseBody = new ByteArrayOutputStream();
    /**
     * These count every body byte passed through, including bytes beyond maxLength that are not
     * copied; e.g. with maxLength 1000, a 2500-byte response leaves responseLength at 2500 and at
     * most 1000 bytes in responseBody.
     */
    public long requestLength;
    public long responseLength;
    /**
     * Set once any copy stops at maxLength; the |= in the stream wrappers keeps them set for the
     * rest of the exchange.
     */
    public boolean requestTrimmed;
    public boolean responseTrimmed;
    /** -1 until the connection is first used. */
    public long startTime = -1;
    /**
     * Set before recording is attempted, so a record that fails is logged and never retried.
     */
    public boolean recorded;

    public FilteredHttpConnection(URL url, HttpURLConnection delegate, EventRecorder recorder, int maxLength) {
        super(url);
        this.delegate = delegate;
        this.recorder = recorder;
        this.maxLength = maxLength;
    }

    /**
     * Only the first traffic-starting call sets the clock, so a later call such as getResponseCode
     * after connect leaves the start time alone.
     */
    public final synchronized void begin() {
        if (startTime < 0) {
            startTime = System.currentTimeMillis();
        }
    }

    /** Hands the exchange to the recorder, once, if the connection was used. */
    public final synchronized void finish() {
        // A connection that never began (startTime still -1) has no exchange to report, and a
        // second end of stream, close or disconnect finds recorded already set.
        if (recorded || startTime < 0) {
            return;
        }
        recorded = true;
        try {
            // The status and headers are read from the delegate here, which is why finish must run
            // before delegate.disconnect, as disconnect arranges.
            int status = delegate.getResponseCode();
            Map<String, List<String>> responseHeaders = delegate.getHeaderFields();
            long endTime = System.currentTimeMillis();
            HttpTransaction transaction = new HttpTransaction(url, delegate.getRequestMethod(), status, requestHeaders,
                    responseHeaders, requestLength, responseLength, startTime, endTime);
            // A body that had no bytes is passed as null rather than as an empty array.
            HttpMessage request = new HttpMessage(transaction.getRequestHeaders(), requestLength > 0 ? StreamUtils.toByteArraySafe(requestBody, requestTrimmed) : null,
                    requestLength, requestTrimmed, 0);
            HttpMessage response = new HttpMessage(transaction.getResponseHeaders(), responseLength > 0 ? StreamUtils.toByteArraySafe(responseBody, responseTrimmed) : null,
                    responseLength, responseTrimmed, 0);
            recorder.record(transaction, request, response);
        } catch (Exception e) {
            LOG.logException('e', "failed to record exchange for url %s", e, url);
        }
    }

    /**
     * A null stream from the delegate is returned as null, so getErrorStream still returns null
     * when there is no error body.
     */
    public final InputStream captureResponse(InputStream in) {
        if (in == null) {
            return null;
        }
        return new FilterInputStream(in) {
            @Override
            public int read() throws IOException {
                // End of stream (-1) triggers finish; any other value is a byte, which is counted
                // and offered to the buffer.
                int b = super.read();
                if (b < 0) {
                    finish();
                } else {
                    responseLength++;
                    responseTrimmed |= StreamUtils.writeByteIfBelowLimit(b, maxLength, responseBody, LOG);
                }
                return b;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // n is the count actually read, not len, so only bytes the app received are
                // counted, and a read of 0 adds nothing.
                int n = super.read(b, off, len);
                if (n < 0) {
                    finish();
                } else {
                    responseLength += n;
                    responseTrimmed |= StreamUtils.writeBytesUpTo(b, off, n, maxLength, responseBody, LOG);
                }
                return n;
            }

            @Override
            public void close() throws IOException {
                // Closing before the end still records whatever was read; the recorded flag stops
                // a second record when end of stream came first.
                super.close();
                finish();
            }
        };
    }

    @Override
    public void connect() throws IOException {
        begin();
        delegate.connect();
    }

    @Override
    public void disconnect() {
        // The exchange is recorded before the real disconnect, so finish can still read the
        // response code and headers.
        finish();
        delegate.disconnect();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        begin();
        return captureResponse(delegate.getInputStream());
    }

    @Override
    public InputStream getErrorStream() {
        // Unlike getInputStream, this does not call begin; the exchange is recorded only if
        // another call has already started it.
        return captureResponse(delegate.getErrorStream());
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        begin();
        return new FilterOutputStream(delegate.getOutputStream()) {
            @Override
            public void write(int b) throws IOException {
                // The real write goes first, so bytes are counted only after it succeeds.
                out.write(b);
                requestLength++;
                requestTrimmed |= StreamUtils.writeByteIfBelowLimit(b, maxLength, requestBody, LOG);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
                requestLength += len;
                requestTrimmed |= StreamUtils.writeBytesUpTo(b, off, len, maxLength, requestBody, LOG);
            }
        };
    }

    @Override
    public int getResponseCode() throws IOException {
        begin();
        return delegate.getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
        begin();
        return delegate.getResponseMessage();
    }

    @Override
    public void setRequestProperty(String key, String value) {
        // Set replaces any earlier values for the key in the copy, as it does on the delegate,
        // while add appends to them.
        delegate.setRequestProperty(key, value);
        requestHeaders.remove(key);
        StreamUtils.addToListMap(requestHeaders, key, value);
    }

    @Override
    public void addRequestProperty(String key, String value) {
        delegate.addRequestProperty(key, value);
        StreamUtils.addToListMap(requestHeaders, key, value);
    }

    @Override
    public String getRequestProperty(String key) {
        // Reads come from the delegate, not from requestHeaders.
        return delegate.getRequestProperty(key);
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return delegate.getRequestProperties();
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        delegate.setRequestMethod(method);
    }

    @Override
    public String getRequestMethod() {
        return delegate.getRequestMethod();
    }

    @Override
    public URL getURL() {
        return delegate.getURL();
    }

    @Override
    public boolean usingProxy() {
        return delegate.usingProxy();
    }

    @Override
    public Permission getPermission() throws IOException {
        return delegate.getPermission();
    }

    @Override
    public String getHeaderField(String name) {
        return delegate.getHeaderField(name);
    }

    @Override
    public String getHeaderField(int n) {
        return delegate.getHeaderField(n);
    }

    @Override
    public String getHeaderFieldKey(int n) {
        return delegate.getHeaderFieldKey(n);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        return delegate.getHeaderFields();
    }

    @Override
    public int getHeaderFieldInt(String name, int defaultValue) {
        return delegate.getHeaderFieldInt(name, defaultValue);
    }

    @Override
    public long getHeaderFieldLong(String name, long defaultValue) {
        return delegate.getHeaderFieldLong(name, defaultValue);
    }

    @Override
    public long getHeaderFieldDate(String name, long defaultValue) {
        return delegate.getHeaderFieldDate(name, defaultValue);
    }

    @Override
    public String getContentType() {
        return delegate.getContentType();
    }

    @Override
    public String getContentEncoding() {
        return delegate.getContentEncoding();
    }

    @Override
    public int getContentLength() {
        return delegate.getContentLength();
    }

    @Override
    public long getContentLengthLong() {
        return delegate.getContentLengthLong();
    }

    @Override
    public long getDate() {
        return delegate.getDate();
    }

    @Override
    public long getExpiration() {
        return delegate.getExpiration();
    }

    @Override
    public long getLastModified() {
        return delegate.getLastModified();
    }

    @Override
    public Object getContent() throws IOException {
        return delegate.getContent();
    }

    @Override
    public Object getContent(Class[] classes) throws IOException {
        return delegate.getContent(classes);
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        delegate.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setFixedLengthStreamingMode(long contentLength) {
        delegate.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        delegate.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        delegate.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return delegate.getInstanceFollowRedirects();
    }

    @Override
    public void setConnectTimeout(int timeout) {
        delegate.setConnectTimeout(timeout);
    }

    @Override
    public int getConnectTimeout() {
        return delegate.getConnectTimeout();
    }

    @Override
    public void setReadTimeout(int timeout) {
        delegate.setReadTimeout(timeout);
    }

    @Override
    public int getReadTimeout() {
        return delegate.getReadTimeout();
    }

    @Override
    public void setDoInput(boolean doInput) {
        delegate.setDoInput(doInput);
    }

    @Override
    public boolean getDoInput() {
        return delegate.getDoInput();
    }

    @Override
    public void setDoOutput(boolean doOutput) {
        delegate.setDoOutput(doOutput);
    }

    @Override
    public boolean getDoOutput() {
        return delegate.getDoOutput();
    }

    @Override
    public void setAllowUserInteraction(boolean allowUserInteraction) {
        delegate.setAllowUserInteraction(allowUserInteraction);
    }

    @Override
    public boolean getAllowUserInteraction() {
        return delegate.getAllowUserInteraction();
    }

    @Override
    public void setUseCaches(boolean useCaches) {
        delegate.setUseCaches(useCaches);
    }

    @Override
    public boolean getUseCaches() {
        return delegate.getUseCaches();
    }

    @Override
    public void setIfModifiedSince(long ifModifiedSince) {
        delegate.setIfModifiedSince(ifModifiedSince);
    }

    @Override
    public long getIfModifiedSince() {
        return delegate.getIfModifiedSince();
    }

    @Override
    public String toString() {
        return delegate.toString();
    }
}
