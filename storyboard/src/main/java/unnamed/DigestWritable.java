package unnamed;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Feeds its state into a MessageDigest and redeclares equals and hashCode so implementers define
 * value equality.
 */
public interface DigestWritable {
    Charset UTF8 = Charset.forName("UTF-8");

    void updateDigest(MessageDigest digest);

    @Override
    boolean equals(Object obj);

    @Override
    int hashCode();
}
