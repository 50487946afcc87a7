/* Stand-in for the maker's library magpiex (not served): maps a language choice to one of the app's supported locales. */
package me.zhouzhuo810.magpiex.utils;

import android.content.Context;

import java.util.Locale;
import java.util.Map;

import base.BaseApplication;

public final class LocaleUtils {

    private LocaleUtils() {
    }

    /**
     * The locale the application lists under {@code index} (BaseApplication.getSupportLanguages), or
     * null when nothing is chosen (-1) or the index is not listed.
     */
    public static Locale getLocale(int index) {
        Context context = AppContextHolder.getContext();
        if (!(context instanceof BaseApplication)) {
            return null;
        }
        Map<Integer, Locale> languages = ((BaseApplication) context).getSupportLanguages();
        return languages == null ? null : languages.get(index);
    }
}
