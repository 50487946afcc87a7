/*
 * Lenient int parsing that falls back to a default instead of throwing.
 */
package me.zhouzhuo810.zznote.utils;

/**
 * Lenient number parsing for values read from resources and markup.
 */
public abstract class PinyinUtils {

    /**
     * The text as an int, surrounding blanks ignored; null or text that is not a whole number
     * gives defaultValue.
     */
    public static int parseInt(String text, int defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        try {
            // Blank text, decimals such as "4.2" and values beyond the int range all throw here
            // and yield defaultValue, while " 42 " gives 42.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
