/*
 * A lazily made singleton whose encrypt and decrypt share one key from key(), which reads the
 * stored key or makes and stores a new one on first need. Every message carries its own random IV
 * in front of the ciphertext, so decrypt needs only the Base64 text and the same stored key.
 */
package cipher;

import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import me.zhouzhuo810.zznote.utils.PreferenceUtils;

/**
 * Encrypts note text into a Base64 string and back, with AES-256 in GCM mode. The key is made
 * at random on first use and kept in the app's preferences, so text encrypted in this install
 * decrypts here; a changed or foreign text fails with an IOException.
 */
public final class CryptoHelper {

    private static final String KEY_PREF = "sp_key_of_text_crypto_key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * 12 bytes is the IV length GCM handles directly; it is also where decrypt splits IV from
     * ciphertext.
     */
    private static final int IV_LENGTH = 12;
    /**
     * A 128-bit tag adds 16 bytes: encrypting abc gives 12 + 3 + 16 = 31 bytes, which Base64
     * writes as 44 characters.
     */
    private static final int TAG_BITS = 128;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built object.
     */
    private static volatile CryptoHelper instance;

    private final SecureRandom random = new SecureRandom();
    private SecretKey key;

    private CryptoHelper() {
    }

    public static CryptoHelper getInstance() {
        if (instance == null) {
            synchronized (CryptoHelper.class) {
                if (instance == null) {
                    instance = new CryptoHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Base64 (no line breaks) of the random IV followed by the ciphertext and its tag. A null text
     * fails like a foreign one, so CryptoUtils hands it back unchanged.
     */
    public String encrypt(String source) throws IOException {
        if (source == null) {
            throw new IOException("Nothing to encrypt");
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV per call, so the same text encrypts to a different string each
            // time and the key is not paired with a fixed IV.
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(source.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IOException("Encryption failed", e);
        }
    }

    public String decrypt(String source) throws IOException {
        if (source == null) {
            throw new IOException("Not an encrypted text");
        }
        byte[] in;
        try {
            in = Base64.decode(source.trim(), Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new IOException("Not an encrypted text", e);
        }
        // Anything not longer than the IV can't hold ciphertext; a body shorter than the 16-byte
        // tag still fails later, in doFinal.
        if (in.length <= IV_LENGTH) {
            throw new IOException("Not an encrypted text");
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
            // Tag checking happens in doFinal, so no plaintext is returned unless every byte after
            // the IV matches.
            byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IOException("Decryption failed", e);
        }
    }

    /**
     * synchronized so two first calls can't each make a key and overwrite the stored one; the key
     * is kept as Base64 text of its 32 bytes.
     */
    private synchronized SecretKey key() throws GeneralSecurityException {
        if (key == null) {
            String stored = PreferenceUtils.getString2(KEY_PREF);
            if (stored != null) {
                key = new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
            } else {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256, random);
                key = generator.generateKey();
                PreferenceUtils.putString2(KEY_PREF, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP));
            }
        }
        return key;
    }
}
