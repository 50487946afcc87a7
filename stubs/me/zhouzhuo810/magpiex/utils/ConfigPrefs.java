/* Stand-in for the maker's library magpiex (not served): reads the app's SharedPreferences file (named after the package's last part). */
package me.zhouzhuo810.magpiex.utils;

import android.content.Context;
import android.content.SharedPreferences;

public final class ConfigPrefs {

    private ConfigPrefs() {
    }

    public static int getInt(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }

    private static SharedPreferences getPreferences() {
        Context context = AppContextHolder.getContext();
        String packageName = context.getPackageName();
        String name = packageName.substring(packageName.lastIndexOf('.') + 1);
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
