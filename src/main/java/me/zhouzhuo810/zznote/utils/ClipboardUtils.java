/*
 * Wraps the system clipboard service from the application context: one method writes plain text as
 * the primary clip, the other reads the text of its first item, and both report trouble as false
 * or null instead of throwing.
 */
package me.zhouzhuo810.zznote.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import me.zhouzhuo810.magpiex.utils.AppContextHolder;

/**
 * 剪切板工具类：复制,粘贴
 */

public abstract class ClipboardUtils {

    /**
     * 复制文字到剪切板
     *
     * @param label 标签
     * @param text  内容
     * @return 是否成功
     */
    public static boolean copyToClipboard(CharSequence label, CharSequence text) {
        ClipboardManager cm = (ClipboardManager) AppContextHolder.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The service lookup can yield null, in which case nothing is written.
        if (cm == null) {
            return false;
        }
        try {
            cm.setPrimaryClip(ClipData.newPlainText(label, text));
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * 获取剪切板文字
     *
     * @return 文字内容
     */
    public static CharSequence getClipboardText() {
        ClipboardManager clipboard = (ClipboardManager) AppContextHolder.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return null;
        }
        try {
            // An empty clipboard gives no clip, so the chained call throws and the catch turns it
            // into null.
            return clipboard.getPrimaryClip().getItemAt(0).getText();
        } catch (Exception ignored) {
            return null;
        }
    }


}
