package org.fenberex.obfuscated;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Wraps a page's data with its key: AES-GCM with a 16-byte key made from the key's UTF-8 bytes and
 * a random IV, sent as Base64 of the IV followed by the encrypted data.
 */
public class PayloadHelper {
    private static final int AES_KEY_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    /**
     * Key, then the data to wrap.
     */
    public static String buildPayload(String ourKey, String userString) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key(ourKey), new GCMParameterSpec(TAG_BITS, iv));
        byte[] data = cipher.doFinal(userString.getBytes(StandardCharsets.UTF_8));
        byte[] payload = Arrays.copyOf(iv, IV_LENGTH + data.length);
        System.arraycopy(data, 0, payload, IV_LENGTH, data.length);
        return Base64.encodeToString(payload, Base64.NO_WRAP);
    }

    /**
     * Unwraps what buildPayload made with the same key; a wrong key or a damaged payload throws.
     */
    public static String parsePayload(String ourKey, String payload) throws Exception {
        byte[] bytes = Base64.decode(payload, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key(ourKey), new GCMParameterSpec(TAG_BITS, bytes, 0, IV_LENGTH));
        return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec key(String ourKey) {
        return new SecretKeySpec(Arrays.copyOf(ourKey.getBytes(StandardCharsets.UTF_8), AES_KEY_LENGTH), "AES");
    }
}
