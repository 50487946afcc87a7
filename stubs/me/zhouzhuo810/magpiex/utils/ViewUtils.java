/* Stand-in for the maker's library magpiex (not served): view state helper. */
package me.zhouzhuo810.magpiex.utils;

import android.view.View;

public final class ViewUtils {

    private ViewUtils() {
    }

    public static void setClickable(View view, boolean clickable) {
        if (view != null) {
            view.setClickable(clickable);
        }
    }
}
