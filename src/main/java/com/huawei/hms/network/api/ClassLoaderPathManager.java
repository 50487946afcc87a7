/*
 * Builds native-library search paths for APKs that are loaded at runtime. findLibraryPath tries,
 * for each ABI the process bitness supports, a directory named after that ABI beside the given
 * file. If none exists, it falls back to a path of the form apk!/lib/abi. joinPaths and
 * joinResolvedPaths merge an array of paths with the platform path separator; joinResolvedPaths
 * first resolves each entry through findLibraryPath.
 */
package com.huawei.hms.network.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import com.huawei.hms.framework.common.Logger;
import com.huawei.hms.framework.common.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class ClassLoaderPathManager {
    private static final String ARMEABI_V7A_ABI = "armeabi-v7a";

    private static final String ARM64_ABI = "arm64-v8a";

    private static final String ENTRY_SEPARATOR = "!";

    private static final String LIB_DIR_NAME = "lib";

    private static final String TAG = "ClassLoaderPathManager";

    /**
     * Returns the first existing sibling directory in ABI order; e.g. for /data/m/base.apk and
     * arm64-v8a it checks /data/m/arm64-v8a. str must contain File.separator, or lastIndexOf gives
     * -1 and substring throws.
     */
    public static String findLibraryPath(Context context, String str) {
        Iterator<String> it = getSupportedAbis(context).iterator();
        while (it.hasNext()) {
            String str2 = it.next();
            String str3 = str.substring(0, str.lastIndexOf(File.separator)) + File.separator + str2;
            if (new File(str3).exists()) {
                return str3;
            }
        }
        return buildLibraryPath(context, str);
    }

    /**
     * Returns null below API 23. Otherwise the ABI follows the context's bitness, e.g. /x/base.apk
     * in a 64-bit process gives /x/base.apk!/lib/arm64-v8a.
     */
    public static String buildLibraryPath(Context context, String str) {
        StringBuilder sb;
        String str2;
        if (Build.VERSION.SDK_INT < 23) {
            return null;
        }
        if (Utils.is64Bit(context)) {
            sb = new StringBuilder();
            sb.append(str);
            sb.append(ENTRY_SEPARATOR);
            sb.append(File.separator);
            sb.append(LIB_DIR_NAME);
            sb.append(File.separator);
            str2 = ARM64_ABI;
        } else {
            sb = new StringBuilder();
            sb.append(str);
            sb.append(ENTRY_SEPARATOR);
            sb.append(File.separator);
            sb.append(LIB_DIR_NAME);
            sb.append(File.separator);
            str2 = ARMEABI_V7A_ABI;
        }
        sb.append(str2);
        return sb.toString();
    }

    /**
     * Returns null if the context or the array is null. An empty array gives an empty string, and
     * separators go only between entries, e.g. {a, b} gives a:b on Android.
     */
    public static String joinPaths(Context context, String[] strArr) {
        if (context == null || strArr == null) {
            Logger.w(TAG, "clientContext or dynamicApkPath is null.");
            return null;
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < strArr.length) {
            String str = i == strArr.length - 1 ? strArr[i] : strArr[i] + File.pathSeparator;
            sb.append(str);
            i++;
        }
        return sb.toString();
    }

    public static String joinResolvedPaths(Context context, String[] strArr) {
        if (context == null || strArr == null) {
            Logger.w(TAG, "clientContext or dynamicApkPath  is null.");
            return null;
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < strArr.length) {
            // Resolves each entry before joining, so the result lines up entry for entry with the
            // joinPaths output.
            String findLibraryPath = i == strArr.length - 1 ? findLibraryPath(context, strArr[i]) : findLibraryPath(context, strArr[i]) + File.pathSeparator;
            sb.append(findLibraryPath);
            i++;
        }
        return sb.toString();
    }

    @SuppressLint({"NewApi"})
    public static ArrayList<String> getSupportedAbis(Context context) {
        ArrayList<String> arrayList = new ArrayList<>();
        if (Utils.is64Bit(context)) {
            Collections.addAll(arrayList, Build.SUPPORTED_64_BIT_ABIS);
            return arrayList;
        }
        Collections.addAll(arrayList, Build.SUPPORTED_32_BIT_ABIS);
        return arrayList;
    }
}
