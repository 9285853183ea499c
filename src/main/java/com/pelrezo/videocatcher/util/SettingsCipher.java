package com.pelrezo.videocatcher.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for values kept in the system settings, keyed with the app's key, its package name and the
 * device id, so a value only reads back on the device and for the app that wrote it.
 */
public class SettingsCipher {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final SecretKeySpec key;

    public SettingsCipher(byte[] key, String packageName, String androidId) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(key);
            digest.update(packageName.getBytes(UTF8));
            // A null device id is hashed as the text "null" instead of throwing.
            digest.update(String.valueOf(androidId).getBytes(UTF8));
            // The first 16 bytes of the digest make an AES-128 key. Changing the inputs or their
            // order changes the key, and stored values then decrypt to null.
            this.key = new SecretKeySpec(digest.digest(), 0, 16, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Base64 of a random IV followed by the encrypted value.
     */
    public String encrypt(String value) {
        try {
            byte[] iv = new byte[16];
            // A fresh IV on each call, so the same value encrypts differently every time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] data = cipher.doFinal(value.getBytes(UTF8));
            byte[] out = new byte[iv.length + data.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(data, 0, out, iv.length, data.length);
            // NO_WRAP keeps the text on one line. decrypt decodes with the same flag.
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The value encrypt was given, or null when the text was not written with this key.
     */
    public String decrypt(String text) {
        try {
            // Bad Base64 throws IllegalArgumentException, which yields null.
            byte[] in = Base64.decode(text, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The first 16 bytes are the IV. Input shorter than that throws
            // IllegalArgumentException, which yields null.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, 16));
            // A wrong key fails the padding check in most cases and yields null.
            return new String(cipher.doFinal(in, 16, in.length - 16), UTF8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
