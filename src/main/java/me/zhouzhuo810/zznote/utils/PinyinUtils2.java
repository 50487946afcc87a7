/*
 * Converts text to lower-case ASCII pinyin through one lazily built ICU transliterator, and
 * derives from that an upper-case index letter, with "#" for anything that does not start with a
 * letter.
 */
package me.zhouzhuo810.zznote.utils;

import android.icu.text.Transliterator;

import java.util.Locale;

/**
 * Chinese characters to pinyin (Latin letters without tone marks), for sorting names and notes.
 */
public abstract class PinyinUtils2 {

    /**
     * Created on first use and then reused; only getTransliterator reads or writes it, under the
     * class lock.
     */
    private static Transliterator transliterator;

    private static synchronized Transliterator getTransliterator() {
        if (transliterator == null) {
            // The two chained rules first turn Han characters into accented Latin, then reduce the
            // accents to plain ASCII.
            transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
        }
        return transliterator;
    }

    /**
     * The text with each Chinese character replaced by its pinyin, in lower case, for example
     * "中文 Abc" gives "zhong wen abc". Null gives null.
     */
    public static String toPinyin(String text) {
        if (text == null) {
            return null;
        }
        try {
            return getTransliterator().transliterate(text).toLowerCase(Locale.ROOT);
        } catch (Exception e) {
            // Any failure of transliteration gives null, which getFirstLetter turns into "#".
            return null;
        }
    }

    /**
     * The upper-case first letter of the text's pinyin, for example "笔记" gives "B" and "abc"
     * gives "A"; text that does not begin with a letter or a Chinese character gives "#". Null or
     * blank text gives null.
     */
    public static String getFirstLetter(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        // Only the first code point is taken, so a character outside the basic plane stays whole;
        // leading blanks are skipped, so "  3x" gives "3" and then "#".
        String first = text.trim().substring(0, text.trim().offsetByCodePoints(0, 1));
        String pinyin = toPinyin(first);
        if (pinyin != null && !pinyin.isEmpty()) {
            char c = pinyin.charAt(0);
            if (c >= 'a' && c <= 'z') {
                return String.valueOf(Character.toUpperCase(c));
            }
        }
        return "#";
    }
}
