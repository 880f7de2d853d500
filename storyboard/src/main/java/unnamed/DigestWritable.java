package unnamed;

import com.bumptech.glide.load.Key;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Feeds its state into a MessageDigest and redeclares equals and hashCode so implementers define
 * value equality.
 */
public interface DigestWritable extends Key {
    Charset UTF8 = Charset.forName("UTF-8");

    void updateDigest(MessageDigest digest);

    /** Glide's caches key their entries through this; it writes the same state as updateDigest. */
    @Override
    default void updateDiskCacheKey(MessageDigest digest) {
        updateDigest(digest);
    }

    @Override
    boolean equals(Object obj);

    @Override
    int hashCode();
}
