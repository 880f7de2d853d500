/*
 * Subclasses supply getSecretKey for a Context. The key made by loadKey is held only in this
 * object's field, so a new provider instance gets a different key.
 */
package unnamed;

import android.content.Context;

import androidx.annotation.NonNull;

import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Gives a secret key; loadKey() generates a 256-bit AES key on first use and keeps it for this provider's life.
 */
public abstract class SecretKeyProviderBase {
    private SecretKey key;

    public abstract SecretKey getSecretKey(@NonNull Context context);

    /**
     * Synchronized so two first callers cannot each generate a key and come away with different
     * ones.
     */
    protected synchronized SecretKey loadKey() {
        if (key == null) {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                key = generator.generateKey();
            } catch (NoSuchAlgorithmException e) {
                // A missing AES algorithm is reported unchecked.
                throw new IllegalStateException(e);
            }
        }
        return key;
    }
}
