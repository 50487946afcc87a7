/*
 * Reads install and account identifiers from preferences, version and install time from the
 * package manager, and build settings from application meta-data. It also answers maker-specific
 * questions from the device's manufacturer and brand. Every package lookup goes through the
 * application context and falls back to "", 0 or null when the package cannot be read.
 */
package me.zhouzhuo810.zznote.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import me.zhouzhuo810.magpiex.utils.AppContextHolder;

/**
 * Identity of this install and of the signed-in QQ account, the app's version, and a few checks
 * on the phone's maker.
 */
public abstract class DeviceUtils {

    /**
     * The install's id: the first-launch time in millis, kept in preferences.
     */
    public static String getDeviceId() {
        // The value is kept under this preference key; this method only reads it.
        return PreferenceUtils.getString2("sp_key_of_device_id");
    }

    /**
     * The advertising id (OAID) saved when the id SDK reported one; null before that.
     */
    public static String getOaid() {
        return PreferenceUtils.getString2("sp_key_of_oaid");
    }

    /**
     * The QQ open id saved at QQ sign-in; null when not signed in.
     */
    public static String getOpenId() {
        return PreferenceUtils.getString2("sp_key_of_qq_open_id");
    }

    /**
     * The access key the server gave at QQ sign-in; null when not signed in.
     */
    public static String getAccessKey() {
        return PreferenceUtils.getString2("sp_key_of_qq_access_key");
    }

    public static String getVersionName() {
        PackageInfo info = getPackageInfo();
        // A missing package or version name becomes "", so callers can print or concatenate it
        // without a null check.
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static int getVersionCode() {
        PackageInfo info = getPackageInfo();
        // 0 stands for an unreadable package.
        return info == null ? 0 : info.versionCode;
    }

    /**
     * When the app was first installed, in millis; 0 if the package cannot be read.
     */
    public static long getInstallTime() {
        PackageInfo info = getPackageInfo();
        return info == null ? 0L : info.firstInstallTime;
    }

    /**
     * The release channel the build was made for (application meta-data "CHANNEL"), "" when the
     * build names none.
     */
    public static String getChannel() {
        // Meta-data keys are case-sensitive, so the name must match the manifest's "CHANNEL"
        // exactly.
        return getMetaData("CHANNEL");
    }

    /**
     * The sign-in server the build names (application meta-data "SERVER_ADDRESS"), "" when none,
     * in which case no sign-in is made.
     */
    public static String getServerAddress() {
        return getMetaData("SERVER_ADDRESS");
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Brand, model and Android version in one line, for example "Xiaomi M2012K11AC Android 12".
     */
    public static String getDeviceInfo() {
        return Build.BRAND + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }

    /**
     * OPPO-family phones (OPPO, OnePlus, realme) draw picture spans slightly too large, so the
     * spans shrink them there.
     */
    public static boolean isImageShrinkEnabled() {
        // Each check goes through isMaker, so it matches on either manufacturer or brand.
        return isMaker("oppo") || isMaker("oneplus") || isMaker("realme");
    }

    /**
     * Xiaomi's system blocks starting screens from the background unless the user allows it, so
     * the permission is checked there only.
     */
    public static boolean needCheckBackgroundStart() {
        return isMaker("xiaomi");
    }

    /**
     * Makers whose systems keep desktop shortcuts behind a permission of their own.
     */
    public static boolean isShortcutPermissionRequired() {
        // True for any of the five makers, matched on manufacturer or brand.
        return isMaker("xiaomi") || isMaker("huawei") || isMaker("honor") || isMaker("oppo") || isMaker("vivo");
    }

    private static boolean isMaker(String maker) {
        // Compares case-insensitively against both fields, so "OPPO", "oppo" and a phone that
        // reports realme only as its brand all match.
        return maker.equalsIgnoreCase(Build.MANUFACTURER) || maker.equalsIgnoreCase(Build.BRAND);
    }

    private static PackageInfo getPackageInfo() {
        Context context = AppContextHolder.getContext();
        try {
            // Asks for this app's own package; flag 0 requests only the basic fields such as
            // version and install time.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static String getMetaData(String name) {
        Context context = AppContextHolder.getContext();
        try {
            // Without GET_META_DATA the returned ApplicationInfo carries no meta-data bundle, so
            // every lookup would give "".
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // The bundle returns whatever type the manifest value parsed to, so a numeric channel
            // such as 1001 arrives as an Integer and toString still gives "1001".
            Object value = metaData == null ? null : metaData.get(name);
            return value == null ? "" : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
