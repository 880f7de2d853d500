/*
 * Holds a URL, given either as a string or as a URL object, plus its request headers, for use as a
 * cache key. Equality and hash use the URL text and the headers, while the digest uses only the
 * URL bytes. The byte form, hash, percent-encoded string and parsed URL are each computed on first
 * use and then reused; getParsedUrl builds on encodeUrl, so the parsed URL comes from the escaped
 * text.
 */
package unnamed;

import android.net.Uri;
import android.text.TextUtils;

import com.bumptech.glide.load.model.Headers;
import com.bumptech.glide.util.Preconditions;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;

/**
 * A key identifying a URL together with its headers. Its URL string can be written to a
 * message digest.
 */
public class UrlKey implements DigestWritable {
    /**
     * Exactly one of url and stringUrl is non-null, depending on the constructor used; toStringUrl
     * and encodeUrl read whichever is set.
     */
    public final URL url;
    public final String stringUrl;
    public final Headers headers;
    /**
     * Memoized hash where 0 means not yet computed, so a key whose real hash is 0 recomputes it on
     * every call.
     */
    public int cachedHash;
    public volatile byte[] cachedBytes;
    public URL parsedUrl;
    public String cachedSafeUrl;

    public UrlKey(String url) {
        this(url, Headers.DEFAULT);
    }

    public UrlKey(String url, Headers headers) {
        this.url = null;
        // Rejects a null or empty string, so stringUrl is never empty once set.
        this.stringUrl = Preconditions.checkNotEmpty(url);
        this.headers = Preconditions.checkNotNull(headers);
    }

    public UrlKey(URL url) {
        this(url, Headers.DEFAULT);
    }

    public UrlKey(URL url, Headers headers) {
        this.url = Preconditions.checkNotNull(url);
        this.stringUrl = null;
        this.headers = Preconditions.checkNotNull(headers);
    }

    public String toStringUrl() {
        return stringUrl == null ? Preconditions.checkNotNull(url).toString() : stringUrl;
    }

    public final byte[] getCacheKeyBytes() {
        if (cachedBytes == null) {
            // UTF8 bytes of the URL text, reused by updateDigest; the headers are not part of
            // these bytes.
            cachedBytes = toStringUrl().getBytes(UTF8);
        }

        return cachedBytes;
    }

    /**
     * Returns the headers of this key.
     */
    public Map getHeaders() {
        return headers.getHeaders();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof UrlKey) {
            UrlKey other = (UrlKey) o;
            return toStringUrl().equals(other.toStringUrl()) && headers.equals(other.headers);
        }
        return false;
    }

    @Override
    public int hashCode() {
        if (cachedHash == 0) {
            cachedHash = toStringUrl().hashCode();
            cachedHash = 31 * cachedHash + headers.hashCode();
        }
        return cachedHash;
    }

    @Override
    public String toString() {
        return toStringUrl();
    }

    @Override
    public void updateDigest(MessageDigest messageDigest) {
        messageDigest.update(getCacheKeyBytes());
    }

    public final String encodeUrl() {
        if (TextUtils.isEmpty(cachedSafeUrl)) {
            String toEncode = TextUtils.isEmpty(stringUrl) ? Preconditions.checkNotNull(url)
                .toString() : stringUrl;
            // Percent-encode the URL, leaving the listed characters unescaped.
            String saveChars = "@#&=*+-_.,:!?()/~'%;$";
            // For example, a space becomes %20 while a literal % is kept, so an already escaped
            // sequence such as %2F is not encoded again.
            cachedSafeUrl = Uri.encode(toEncode, saveChars);
        }
        return cachedSafeUrl;
    }

    public String getEncodedUrlString() {
        return encodeUrl();
    }

    public URL getEncodedUrl() throws MalformedURLException {
        return getParsedUrl();
    }

    public final URL getParsedUrl() throws MalformedURLException {
        if (parsedUrl == null) {
            // If the encoded text is not a valid URL, the constructor throws MalformedURLException
            // and nothing is cached, so the next call tries again.
            parsedUrl = new URL(encodeUrl());
        }
        return parsedUrl;
    }
}
