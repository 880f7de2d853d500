/*
 * Gives HTTPS callers the same recording as the HTTP wrapper, by composition rather than
 * inheritance, since this class must extend HttpsURLConnection. Every HTTP-level call goes to the
 * inner FilteredHttpConnection, which is built over the same real connection, so begin, the stream
 * capture and finish work exactly as for plain HTTP. Calls for certificates, the cipher suite,
 * principals, the hostname verifier and the socket factory go straight to the real
 * HttpsURLConnection, since finish reads none of them.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

/**
 * The HTTPS form of FilteredHttpConnection: HTTP calls go through a FilteredHttpConnection over
 * the same real connection, which captures the exchange; TLS calls go to the real connection.
 */
public class FilteredHttpsConnection extends HttpsURLConnection {
    /**
     * The same object the inner wrapper forwards to, kept here with its HTTPS type for the TLS
     * calls.
     */
    public final HttpsURLConnection delegate;
    /**
     * Owns all recording state; this class keeps nothing of its own beyond these two references.
     */
    public final FilteredHttpConnection http;

    public FilteredHttpsConnection(URL url, HttpsURLConnection delegate, EventRecorder recorder, int maxLength) {
        // super(url) is required by the HttpsURLConnection constructor; each getter below forwards
        // its call instead of reading the state that super sets up.
        super(url);
        this.delegate = delegate;
        this.http = new FilteredHttpConnection(url, delegate, recorder, maxLength);
    }

    @Override
    public void connect() throws IOException {
        // Going through http runs begin before the real connect, which starts the exchange's
        // clock.
        http.connect();
    }

    @Override
    public void disconnect() {
        // http.disconnect records the exchange before the real connection is closed.
        http.disconnect();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // The returned stream is the counting wrapper, so reaching end of stream or closing it
        // triggers recording.
        return http.getInputStream();
    }

    @Override
    public InputStream getErrorStream() {
        // The error stream is wrapped too when it is not null, so an error body is counted and
        // copied.
        return http.getErrorStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // The returned stream copies the head of the request body, up to maxLength bytes.
        return http.getOutputStream();
    }

    @Override
    public int getResponseCode() throws IOException {
        // Also starts the clock if no earlier call has.
        return http.getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
        return http.getResponseMessage();
    }

    @Override
    public void setRequestProperty(String key, String value) {
        // Routed through http so that the captured request headers stay in step with the real
        // ones.
        http.setRequestProperty(key, value);
    }

    @Override
    public void addRequestProperty(String key, String value) {
        http.addRequestProperty(key, value);
    }

    @Override
    public String getRequestProperty(String key) {
        // The answer comes from the real connection, not from the captured copy.
        return http.getRequestProperty(key);
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return http.getRequestProperties();
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        http.setRequestMethod(method);
    }

    @Override
    public String getRequestMethod() {
        return http.getRequestMethod();
    }

    @Override
    public URL getURL() {
        return http.getURL();
    }

    @Override
    public boolean usingProxy() {
        return http.usingProxy();
    }

    @Override
    public Permission getPermission() throws IOException {
        return http.getPermission();
    }

    @Override
    public String getHeaderField(String name) {
        return http.getHeaderField(name);
    }

    @Override
    public String getHeaderField(int n) {
        return http.getHeaderField(n);
    }

    @Override
    public String getHeaderFieldKey(int n) {
        return http.getHeaderFieldKey(n);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        // Read from the real connection, which is also where finish gets the response headers.
        return http.getHeaderFields();
    }

    @Override
    public int getHeaderFieldInt(String name, int defaultValue) {
        return http.getHeaderFieldInt(name, defaultValue);
    }

    @Override
    public long getHeaderFieldLong(String name, long defaultValue) {
        return http.getHeaderFieldLong(name, defaultValue);
    }

    @Override
    public long getHeaderFieldDate(String name, long defaultValue) {
        return http.getHeaderFieldDate(name, defaultValue);
    }

    @Override
    public String getContentType() {
        return http.getContentType();
    }

    @Override
    public String getContentEncoding() {
        return http.getContentEncoding();
    }

    @Override
    public int getContentLength() {
        return http.getContentLength();
    }

    @Override
    public long getContentLengthLong() {
        return http.getContentLengthLong();
    }

    @Override
    public long getDate() {
        return http.getDate();
    }

    @Override
    public long getExpiration() {
        return http.getExpiration();
    }

    @Override
    public long getLastModified() {
        return http.getLastModified();
    }

    @Override
    public Object getContent() throws IOException {
        return http.getContent();
    }

    @Override
    public Object getContent(Class[] classes) throws IOException {
        return http.getContent(classes);
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        // Streaming modes and the settings below pass through http unchanged; only the calls above
        // begin or record an exchange.
        http.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setFixedLengthStreamingMode(long contentLength) {
        http.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        http.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        http.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return http.getInstanceFollowRedirects();
    }

    @Override
    public void setConnectTimeout(int timeout) {
        http.setConnectTimeout(timeout);
    }

    @Override
    public int getConnectTimeout() {
        return http.getConnectTimeout();
    }

    @Override
    public void setReadTimeout(int timeout) {
        http.setReadTimeout(timeout);
    }

    @Override
    public int getReadTimeout() {
        return http.getReadTimeout();
    }

    @Override
    public void setDoInput(boolean doInput) {
        http.setDoInput(doInput);
    }

    @Override
    public boolean getDoInput() {
        return http.getDoInput();
    }

    @Override
    public void setDoOutput(boolean doOutput) {
        http.setDoOutput(doOutput);
    }

    @Override
    public boolean getDoOutput() {
        return http.getDoOutput();
    }

    @Override
    public void setAllowUserInteraction(boolean allowUserInteraction) {
        http.setAllowUserInteraction(allowUserInteraction);
    }

    @Override
    public boolean getAllowUserInteraction() {
        return http.getAllowUserInteraction();
    }

    @Override
    public void setUseCaches(boolean useCaches) {
        http.setUseCaches(useCaches);
    }

    @Override
    public boolean getUseCaches() {
        return http.getUseCaches();
    }

    @Override
    public void setIfModifiedSince(long ifModifiedSince) {
        http.setIfModifiedSince(ifModifiedSince);
    }

    @Override
    public long getIfModifiedSince() {
        return http.getIfModifiedSince();
    }

    @Override
    public String toString() {
        // Prints as the real connection, by way of http.
        return http.toString();
    }

    @Override
    public String getCipherSuite() {
        // TLS details come straight from the real connection, because the inner wrapper holds it
        // only as an HttpURLConnection.
        return delegate.getCipherSuite();
    }

    @Override
    public Certificate[] getLocalCertificates() {
        return delegate.getLocalCertificates();
    }

    @Override
    public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
        return delegate.getServerCertificates();
    }

    @Override
    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        return delegate.getPeerPrincipal();
    }

    @Override
    public Principal getLocalPrincipal() {
        return delegate.getLocalPrincipal();
    }

    @Override
    public void setHostnameVerifier(HostnameVerifier verifier) {
        // Hostname checking and the socket factory are configured on the real connection, which
        // performs the TLS handshake.
        delegate.setHostnameVerifier(verifier);
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        return delegate.getHostnameVerifier();
    }

    @Override
    public void setSSLSocketFactory(SSLSocketFactory factory) {
        delegate.setSSLSocketFactory(factory);
    }

    @Override
    public SSLSocketFactory getSSLSocketFactory() {
        return delegate.getSSLSocketFactory();
    }
}
