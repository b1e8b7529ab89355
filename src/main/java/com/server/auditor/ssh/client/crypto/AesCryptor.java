/*
 * Encrypts and decrypts strings with AES-GCM under one 256-bit key that is generated on first use
 * and then kept Base64-encoded in a private preferences file named crypto. Each encrypt draws a
 * fresh random IV and prepends it to the cipher text, and decrypt splits the decoded bytes at the
 * same offset, so both methods must use the same IV length and tag size. Decrypt reports
 * unreadable input as null, while encrypt turns any cipher failure into an IllegalStateException.
 */
package com.server.auditor.ssh.client.crypto;

import android.content.SharedPreferences;
import android.util.Base64;

import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.crypto.api.Cryptor;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM with a random key made on first use and kept in the app's private preferences. The
 * result is Base64 of the 12-byte IV followed by the cipher text. Null stays null.
 */
public class AesCryptor implements Cryptor {
    private static final String KEY_PREFERENCE = "history_aes_key";
    private static final int IV_LENGTH = 12;

    /**
     * Synchronized so two concurrent first calls cannot each generate and store a different key,
     * which would leave text encrypted under the overwritten one unreadable.
     */
    private static synchronized SecretKey getKey() throws GeneralSecurityException {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences preferences = App.getInstance().getSharedPreferences("crypto", 0);
        String stored = preferences.getString(KEY_PREFERENCE, null);
        if (stored != null) {
            return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey key = generator.generateKey();
        // apply writes to disk asynchronously; the key is returned at once and used from memory
        // for this call.
        preferences.edit().putString(KEY_PREFERENCE, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).apply();
        return key;
    }

    @Override
    public String encrypt(String plainText) {
        if (plainText == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // 128 is the tag length in bits, so the cipher output is 16 bytes longer than the
            // UTF-8 input.
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            // The IV fills bytes 0 to 11, followed by cipher text plus tag; for example, a 5-byte
            // input gives 5 + 16 = 21 encrypted bytes and 12 + 21 = 33 bytes before Base64.
            byte[] result = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, result, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Null when the text was not made by this key.
     */
    @Override
    public String decrypt(String cipherText) {
        if (cipherText == null) {
            return null;
        }
        try {
            byte[] data = Base64.decode(cipherText, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is read from the first 12 bytes. Input shorter than that makes
            // GCMParameterSpec throw IllegalArgumentException. Text that was altered or made under
            // another key fails the tag check in doFinal.
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(128, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
