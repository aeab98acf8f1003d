/*
 * encrypt and decrypt both go through key(), which creates the AES key on first use and reuses it
 * after, so a ciphertext decrypts only while that stored key stays unchanged. The stored text is
 * Base64 of the nonce followed by the sealed bytes, and decrypt splits it back at IV_LENGTH.
 * writeToFile is a plain text write whose failures are only logged.
 */
package com.cyvitix.gateway_library.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of the stored secrets (IoT hub host, SAS key, server IP, the credentials
 * file and the user's PIN): AES-GCM under a key made once per installation and kept in the app's
 * private preferences. decrypt gives "" for empty or unreadable input.
 */
public class Crypto {

    private static final String KEY_PREFERENCES = "CryptoPreference";
    private static final String KEY_NAME = "key";
    /**
     * 12 bytes is the nonce length GCM uses directly; encrypt writes and decrypt reads exactly
     * this many leading bytes.
     */
    private static final int IV_LENGTH = 12;

    public static String encrypt(Context context, String plainText) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(context), new GCMParameterSpec(128, iv));
            // The result is the ciphertext with the 16-byte (128-bit) tag appended, so a 5-byte
            // text gives 21 bytes, 33 with the nonce, and 44 Base64 characters.
            byte[] sealed = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[IV_LENGTH + sealed.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e("CryptoEncrypt", e.toString());
            return "";
        }
    }

    public static String decrypt(Context context, String cipherText) {
        try {
            // Null or short input fails here or in init, and a wrong key or altered bytes fail the
            // tag check in doFinal; each such case ends in the catch and yields "".
            byte[] in = Base64.decode(cipherText.trim(), Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(context), new GCMParameterSpec(128, in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    public static void writeToFile(File file, String text) {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        } catch (IOException e) {
            Log.e("CryptoWriteFile", e.toString());
        }
    }

    private static SecretKeySpec key(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE);
        String stored = preferences.getString(KEY_NAME, null);
        if (stored == null) {
            byte[] fresh = new byte[32];
            new SecureRandom().nextBytes(fresh);
            stored = Base64.encodeToString(fresh, Base64.NO_WRAP);
            // commit writes synchronously, so the new key is stored before any ciphertext made
            // with it is returned.
            preferences.edit().putString(KEY_NAME, stored).commit();
        }
        return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
    }
}
