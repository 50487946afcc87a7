/*
 * Wraps the CryptoHelper singleton in static encrypt and decrypt calls; on IOException each prints
 * the stack trace and returns its input unchanged.
 */
package me.zhouzhuo810.zznote.utils;

import java.io.IOException;

import cipher.CryptoHelper;

public abstract class CryptoUtils {

    public static String encrypt(String source) {
        try {
            return CryptoHelper.getInstance().encrypt(source);
        } catch (IOException e) {
            e.printStackTrace();
            // Callers get their own text back instead of an exception.
            return source;
        }
    }

    public static String decrypt(String source) {
        try {
            return CryptoHelper.getInstance().decrypt(source);
        } catch (IOException e) {
            e.printStackTrace();
            return source;
        }
    }
}
