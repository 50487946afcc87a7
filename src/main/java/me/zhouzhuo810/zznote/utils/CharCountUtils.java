/*
 * Counts a text's characters after removing blanks, for the editors' word counters.
 */
package me.zhouzhuo810.zznote.utils;

/**
 * Word count for the editors: every character except blanks (spaces, tabs, full-width spaces,
 * line breaks and NUL markers), the same rule the markdown editors apply.
 */
public abstract class CharCountUtils {

    public static int countChars(String text) {
        if (text == null) {
            return 0;
        }
        return text.trim()
                .replace(" ", "")
                .replace("\t", "")
                .replace("\0", "")
                .replace("\u3000", "")
                .replace("\n", "")
                .length();
    }
}
