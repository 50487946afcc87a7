/* Stand-in for the maker's library magpiex (not served): time helpers. */
package me.zhouzhuo810.magpiex.utils;

public final class DateUtils {

    private DateUtils() {
    }

    /**
     * Milliseconds from {@code timeMillis} until now.
     */
    public static long getElapsed(long timeMillis) {
        return System.currentTimeMillis() - timeMillis;
    }
}
