/*
 * Encrypts text with AES in CBC mode using a key and IV held in fields, and turns bytes into
 * lowercase hex; callers pass encrypt's result to toHex to get a string. The cipher does no
 * padding itself, so encrypt first pads the text with NUL characters to whole 16-byte blocks.
 */
package com.calvoro.buyon.criss.util;

import android.util.Log;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher {
    private static char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    private Cipher cipher;
    private String iv = "fedcba9876543210";
    private IvParameterSpec ivSpec;
    private String key = "YOUR_16_BYTE_KEY";
    private SecretKeySpec keySpec;

    public AesCipher() {
        this.ivSpec = new IvParameterSpec(this.iv.getBytes());
        this.keySpec = new SecretKeySpec(this.key.getBytes(), "AES");
        try {
            this.cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            this.cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            // Each getInstance replaces the field, so the last transformation, with no padding, is
            // the one kept; if a later lookup throws, the earlier result stays.
            this.cipher = Cipher.getInstance("AES/CBC/NoPadding");
        } catch (NoSuchAlgorithmException e) {
            Log.getStackTraceString(e);
        } catch (NoSuchPaddingException e2) {
            Log.getStackTraceString(e2);
        }
    }

    public static String toHex(byte[] bytes) {
        char[] buf = new char[(bytes.length * 2)];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 240 before the unsigned shift stops negative bytes from sign-extending:
            // byte -1 gives index 15 for both halves, so "ff".
            buf[i * 2] = hexDigits[(bytes[i] & 240) >>> 4];
            buf[(i * 2) + 1] = hexDigits[bytes[i] & 15];
        }
        return new String(buf);
    }

    private static String pad(String string) {
        // Always appends 1 to 16 NULs: 20 bytes get 12 more to reach 32, while 16 bytes get a
        // whole extra block.
        int length = 16 - (string.getBytes().length % 16);
        for (int i = 0; i < length; i++) {
            string = string + ((char) 0);
        }
        return string;
    }

    public final byte[] encrypt(String text) throws Exception {
        byte[] encrypted = null;
        if (text == null || text.length() == 0) {
            throw new Exception("Empty string");
        }
        try {
            // Mode 1 is ENCRYPT_MODE; init on every call restarts CBC from the IV.
            this.cipher.init(1, this.keySpec, this.ivSpec);
            encrypted = this.cipher.doFinal(pad(text).getBytes());
            return encrypted;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
}
