/* Stand-in for the maker's library magpiex (not served): text paint helper. */
package me.zhouzhuo810.magpiex.utils;

import android.widget.TextView;

public final class PaintUtils {

    private PaintUtils() {
    }

    /**
     * Draws the view's text bold (fake bold, so it works with any typeface) or plain.
     */
    public static void setBold(TextView textView, boolean bold) {
        textView.getPaint().setFakeBoldText(bold);
        textView.invalidate();
    }
}
