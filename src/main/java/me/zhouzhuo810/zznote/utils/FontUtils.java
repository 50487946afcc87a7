/*
 * Returns the note typeface loaded from the stored font file path, falling back to
 * Typeface.DEFAULT when no path is stored or the file is missing.
 */
package me.zhouzhuo810.zznote.utils;

import android.graphics.Typeface;

import java.io.File;

public abstract class FontUtils {

    public static Typeface getNoteFont() {
        String s = PreferenceUtils.getString2("sp_key_of_note_font");
        if (s == null) return Typeface.DEFAULT;
        File file = new File(s);
        if (file.exists()) {
            return Typeface.createFromFile(s);
        } else {
            return Typeface.DEFAULT;
        }
    }
}
