/* Stand-in for the maker's library magpiex (not served): starts another installed app. */
package me.zhouzhuo810.magpiex.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public final class AppUtils {

    private AppUtils() {
    }

    /**
     * Starts the launcher activity of {@code packageName}; throws when that app is not installed.
     */
    public static void launchApp(Context context, String packageName) throws PackageManager.NameNotFoundException {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            throw new PackageManager.NameNotFoundException(packageName);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
