/*
 * Checks that SecretKeyProvider returns a 256-bit AES key, equal across calls on the same
 * provider, that an AES/GCM cipher accepts for encryption.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

@RunWith(RobolectricTestRunner.class)
public class SecretKeyProviderTest {

    /** The provider gives a working AES key, and the same one on every call. */
    @Test
    public void givesOneUsableAesKey() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SecretKeyProvider provider = new SecretKeyProvider();
        SecretKey key = provider.getSecretKey(context);

        assertEquals("AES", key.getAlgorithm());
        assertEquals(key, provider.getSecretKey(context));
        // 32 encoded bytes make a 256-bit key.
        assertEquals(32, key.getEncoded().length);
        // init throws if the key is unfit for AES/GCM, so reaching the end of the test is the
        // check.
        Cipher.getInstance("AES/GCM/NoPadding").init(Cipher.ENCRYPT_MODE, key);
    }
}
