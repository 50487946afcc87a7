/* Stand-in for the maker's library magpiex (not served): screen size and dp-to-pixel conversion. */
package me.zhouzhuo810.magpiex.utils;

import android.util.DisplayMetrics;

public final class ScreenUtils {

    private ScreenUtils() {
    }

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    public static int dpToPx(float dp) {
        return Math.round(dp * metrics().density);
    }

    private static DisplayMetrics metrics() {
        return AppContextHolder.getContext().getResources().getDisplayMetrics();
    }
}
