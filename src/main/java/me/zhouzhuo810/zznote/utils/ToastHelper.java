/*
 * Thin wrappers over a toast library call that swallow any exception, so showing a message never
 * throws into the caller; the short and plain variants make the identical call.
 */
package me.zhouzhuo810.zznote.utils;

import com.hjq.toast.ToastUtils;

public abstract class ToastHelper {

    public static void showToast(String msg) {
        try {
            ToastUtils.show(msg);
        } catch (Exception e) {
            // 显示失败时忽略
        }
    }

    public static void showShortToast(String msg) {
        try {
            ToastUtils.show(msg);
        } catch (Exception e) {
            // 显示失败时忽略
        }
    }

    public static void show(String msg) {
        showToast(msg);
    }

}
