/*
 * Reads and writes typed values in one private SharedPreferences file named after the last segment
 * of the package name. Every call looks the file up again through the application context; the
 * methods without the 2 suffix only forward to the suffixed ones, and all writes use apply, which
 * updates memory at once and persists in the background.
 */
package me.zhouzhuo810.zznote.utils;

import android.app.Activity;
import android.content.SharedPreferences;

import me.zhouzhuo810.magpiex.utils.AppContextHolder;

/**
 * 缓存存取工具类
 *
 */
public abstract class PreferenceUtils {


    public static boolean getBoolean2(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    /**
     * A missing key reads as 0, so an unset value cannot be told from a stored 0; getIntOrDefault
     * lets the caller choose the fallback.
     */
    public static int getInt2(String key) {
        SharedPreferences sp = getPreferences();
        return sp.getInt(key, 0);
    }

    public static int getIntOrDefault(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }

    /**
     * A missing key reads as 0L.
     */
    public static long getLong2(String key) {
        SharedPreferences sp = getPreferences();
        return sp.getLong(key, 0L);
    }

    public static long getLongOrDefault(String key, long defaultValue) {
        return getPreferences().getLong(key, defaultValue);
    }

    private static SharedPreferences getPreferences() {
        // Takes the text after the last dot: "a.b.c" gives "c", and a name without a dot gives the
        // whole name, since lastIndexOf returns -1 and the substring starts at 0.
        String packname = AppContextHolder.getContext().getPackageName();
        String prefs_file = packname
                .substring(packname.lastIndexOf(".") + 1, packname.length());
        SharedPreferences sh = AppContextHolder.getContext().getSharedPreferences(prefs_file,
                Activity.MODE_PRIVATE);
        return sh;
    }

    public static String getString2(String key) {
        SharedPreferences sp = getPreferences();
        // A missing key returns null, which the WebDAV settings checks handle with
        // TextUtils.isEmpty.
        return sp.getString(key, null);
    }

    public static String getStringOrDefault(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    public static void putBoolean2(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public static void putInt2(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public static void putLong2(String key, long value) {
        getPreferences().edit().putLong(key, value).apply();
    }

    public static void putString2(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    /**
     * remove2 and removeValue do the same thing.
     */
    public static void remove2(String key) {
        getPreferences().edit().remove(key).apply();
    }

    public static void removeValue(String key) {
        getPreferences().edit().remove(key).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return getBoolean2(key, defaultValue);
    }

    public static int getInt(String key) {
        return getInt2(key);
    }

    public static int getInt(String key, int defaultValue) {
        return getIntOrDefault(key, defaultValue);
    }

    public static String getString(String key) {
        return getString2(key);
    }

    public static String getString(String key, String defaultValue) {
        return getStringOrDefault(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        putBoolean2(key, value);
    }

    public static void putInt(String key, int value) {
        putInt2(key, value);
    }

    public static void putString(String key, String value) {
        putString2(key, value);
    }

    public static void remove(String key) {
        remove2(key);
    }
}
