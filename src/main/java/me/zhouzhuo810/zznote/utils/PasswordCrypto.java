/*
 * Turns a string into the 32 lower-case hex digits of the MD5 digest of its UTF-8 bytes; null
 * gives null.
 */
package me.zhouzhuo810.zznote.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The settings lock password is kept only as a one-way hash: the MD5 of the drawn pattern, as 32
 * lower-case hex digits.
 */
public abstract class PasswordCrypto {

    public static String encode(String password) {
        if (password == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking with 0xF drops sign extension: byte 0xA7 (-89) gives (b >> 4) & 0xF = 10
                // and b & 0xF = 7, so "a7".
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
