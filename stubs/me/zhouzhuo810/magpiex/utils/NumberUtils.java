/* Stand-in for the maker's library magpiex (not served): lenient number parsing (0 for missing or malformed text). */
package me.zhouzhuo810.magpiex.utils;

public final class NumberUtils {

    private NumberUtils() {
    }

    public static int parseInt(String text) {
        if (text == null) {
            return 0;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static long parseLong(String text) {
        if (text == null) {
            return 0L;
        }
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
