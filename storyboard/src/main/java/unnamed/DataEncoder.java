/*
 * Encrypts strings and bytes with AES-GCM and a fresh random IV per call, and puts the IV in front
 * so the output carries everything decryption needs besides the key. getEncoder builds the single
 * shared instance on first use, with a random key id and the key from SecretKeyProvider, and
 * forConfig and encode return that instance. The key lookups treat the first key in insertion
 * order as current.
 */
package unnamed;

import android.util.Pair;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts event data (service 20). Data is encrypted with AES-GCM under one of the encoder's keys;
 * the result is the 12-byte IV followed by the cipher text. The process shares one encoder, whose
 * current key is made on first use.
 */
public class DataEncoder {
    public static final int IV_LENGTH = 12;
    /**
     * Created once under the class lock in getEncoder, then reused.
     */
    private static DataEncoder shared;

    /** The keys by id; the first one is the current key. */
    public final Map<String, EncryptionKey> keys = new LinkedHashMap<>();
    public final SecureRandom random = new SecureRandom();

    public DataEncoder(EncryptionKey currentKey) {
        // The constructor's key is the first entry, and so the current key.
        keys.put(currentKey.id, currentKey);
    }

    /** The encoder of this process. */
    public static synchronized DataEncoder getEncoder() {
        if (shared == null) {
            // The key id is a random UUID string, new in each process.
            shared = new DataEncoder(new EncryptionKey(UUID.randomUUID().toString(),
                    new SecretKeyProvider().loadKey()));
        }
        return shared;
    }

    /** The encoder for the event store under the given configuration. */
    public static DataEncoder forConfig(RemoteConfig2 config) {
        return getEncoder();
    }

    /** The encoder of the upload service under the plug-in's settings. */
    public static DataEncoder encode(ConfigMap settings) {
        return getEncoder();
    }

    /** The current key's id and the current key. */
    public Pair<String, EncryptionKey> getKeyPair() {
        // LinkedHashMap iterates in insertion order, so this is the first key inserted, the
        // constructor's.
        EncryptionKey current = keys.values().iterator().next();
        return Pair.create(current.id, current);
    }

    /** The current key's id and every key by id. */
    public Pair<String, Map> getKeyInfo() {
        // The map is wrapped read-only, so callers can't add or remove keys through it.
        return Pair.create(getKeyPair().first, Collections.unmodifiableMap(keys));
    }

    public byte[] encrypt(String text, EncryptionKey key) {
        // The text is encoded as UTF-8 before encryption.
        return encrypt(text.getBytes(StandardCharsets.UTF_8), key);
    }

    public byte[] encrypt(byte[] data, EncryptionKey key) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new IV for every call, since AES-GCM must never reuse an IV under the same key.
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // 128 is the authentication tag length in bits, and doFinal appends that 16-byte tag
            // to the cipher text.
            cipher.init(Cipher.ENCRYPT_MODE, key.key, new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(data);
            // Example: 5 bytes of input give 5 + 16 = 21 encrypted bytes and a 33-byte result.
            byte[] result = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, result, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return result;
        } catch (GeneralSecurityException | RuntimeException e) {
            // Any failure, checked or runtime, is rethrown as EncryptionException naming the key
            // id.
            throw new EncryptionException("Failed encrypting with key " + key.id, e);
        }
    }

    /** Encodes an upload body: the same encryption as the stored data. */
    public byte[] encode(String text, EncryptionKey key) {
        return encrypt(text, key);
    }

    public byte[] encode(byte[] data, EncryptionKey key) {
        return encrypt(data, key);
    }
}
