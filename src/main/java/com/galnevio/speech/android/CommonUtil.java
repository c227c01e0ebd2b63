/*
 * Decrypts a hex-encoded AES-CBC ciphertext into a trimmed UTF-8 string, using the caller's key
 * and one fixed IV. decryptACE turns the hex into bytes with hexToByteArray and then decrypts
 * without removing any padding. Trailing spaces or control-character padding are therefore cut off
 * by trim.
 */
package com.galnevio.speech.android;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CommonUtil {
    /**
     * Public and not final, so any change to this array alters every later decryptACE call; CBC
     * needs exactly 16 bytes.
     */
    public static byte[] ivBytes = {0x15, 0x16, 0x17, 0x18, 0x19, 0x1a,
            0x1b, 0x1c, 0x1d, 0x1e, 0x1f, 0x20, 0x21, 0x22, 0x23, 0x24};

    public static String decryptACE(String encrypted, String key) throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException {
        // Null or empty input is returned unchanged, before the key is used.
        if (encrypted == null || encrypted.length() == 0) {
            return encrypted;
        }
        SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), "AES");
        // With NoPadding the ciphertext must be a multiple of 16 bytes (32 hex chars), or doFinal
        // throws IllegalBlockSizeException.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(ivBytes));

        return new String(cipher.doFinal(hexToByteArray(encrypted)), "UTF-8").trim();
    }

    private static byte[] hexToByteArray(String hex) {
        if (hex == null || hex.length() == 0)
            return null;

        // An odd-length string drops its last character, e.g. "abc" yields the single byte 0xAB.
        byte[] ba = new byte[hex.length() / 2];
        for (int i = 0; i < ba.length; i++) {
            ba[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return ba;
    }
}
