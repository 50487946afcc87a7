/* Stand-in for the maker's library magpiex (not served): colour alpha helper. */
package me.zhouzhuo810.magpiex.utils;

public final class ColorUtils {

    private ColorUtils() {
    }

    /**
     * The colour's RGB with the alpha set to {@code alpha} (0..1).
     */
    public static int applyAlpha(int color, float alpha) {
        int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255);
        return (a << 24) | (color & 0x00FFFFFF);
    }
}
