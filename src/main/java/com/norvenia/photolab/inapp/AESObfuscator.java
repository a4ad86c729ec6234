package com.norvenia.photolab.inapp;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts stored preference values with AES, keyed by the salt, the package name and the device
 * id, so a value copied to another device or app does not read back. Each value is bound to its
 * preference key: a value moved to another key fails to unobfuscate.
 */
class AESObfuscator implements Obfuscator {
    private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final byte[] IV = {16, 74, 71, -80, 32, 101, -47, 72, 117, -14, 0, -29, 70, 65, -12, 74};

    private final SecretKeySpec key;

    AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            digest.update(String.valueOf(applicationId).getBytes(StandardCharsets.UTF_8));
            digest.update(String.valueOf(deviceId).getBytes(StandardCharsets.UTF_8));
            byte[] hash = digest.digest();
            byte[] keyBytes = new byte[16];
            System.arraycopy(hash, 0, keyBytes, 0, keyBytes.length);
            key = new SecretKeySpec(keyBytes, "AES");
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    @Override
    public String obfuscate(String original, String fileName) {
        if (original == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(IV));
            byte[] data = (fileName + original).getBytes(StandardCharsets.UTF_8);
            return Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    /**
     * Throws when the value was not written by obfuscate for the same key and device.
     */
    @Override
    public String unobfuscate(String obfuscated, String fileName) throws Exception {
        if (obfuscated == null) {
            return null;
        }
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(IV));
        String result = new String(cipher.doFinal(Base64.decode(obfuscated, Base64.DEFAULT)), StandardCharsets.UTF_8);
        if (!result.startsWith(fileName)) {
            throw new Exception("Header not found (invalid data or key): " + obfuscated);
        }
        return result.substring(fileName.length());
    }
}
