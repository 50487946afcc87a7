/*
 * Shows a confirmation dialog; confirming turns off the exit-copy preference and toasts that the
 * setting changed, while cancelling leaves it on.
 */
package me.zhouzhuo810.zznote.utils;

import android.content.Context;

import me.zhouzhuo810.zznote.R;

public abstract class ExitCopyUtils {

    public static void showExitCopyDialog(Context context) {
        // Night mode comes from FontThemeUtils rather than from an activity, so any Context can
        // show this dialog.
        DialogUtils.showSimpleMessageDialog(
                context, FontThemeUtils.isNightMode(), context.getString(R.string.tip),
                context.getString(R.string.exit_copy_tips), true, new DialogUtils.TextInputListener() {
                    @Override
                    public void onConfirm(String s) {
                        PreferenceUtils.putBoolean2("sp_key_of_is_enable_exit_copy", false);
                        ToastHelper.showShortToast(context.getString(R.string.modified));
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }
}
