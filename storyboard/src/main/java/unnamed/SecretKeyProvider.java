/*
 * Hands back the base class's loadKey result; the given Context is not used.
 */
package unnamed;

import android.content.Context;

import androidx.annotation.NonNull;

import javax.crypto.SecretKey;

public class SecretKeyProvider extends SecretKeyProviderBase {

    @Override
    public SecretKey getSecretKey(@NonNull Context context) {
        return loadKey();
    }
}
