/* Stand-in for the maker's library magpiex (not served): hands a downloaded APK to the system installer. */
package me.zhouzhuo810.magpiex.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public final class ApkUtils {

    private ApkUtils() {
    }

    /**
     * Opens the installer for {@code dirPath/fileName}, shared through the FileProvider {@code authority}.
     */
    public static void installApk(Activity activity, String authority, String dirPath, String fileName) {
        File apk = new File(dirPath, fileName);
        if (!apk.exists()) {
            return;
        }
        Uri uri = FileProvider.getUriForFile(activity, authority, apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
