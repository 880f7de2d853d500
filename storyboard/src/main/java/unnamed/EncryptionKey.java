/*
 * A pair of a key id and a SecretKey. Both fields are final and set only by the constructor.
 */
package unnamed;

import javax.crypto.SecretKey;

/**
 * An AES key and the id under which the collection server knows it.
 */
public class EncryptionKey {
    public final String id;
    public final SecretKey key;

    public EncryptionKey(String id, SecretKey key) {
        this.id = id;
        this.key = key;
    }
}
