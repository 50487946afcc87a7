package me.zhouzhuo810.zznote.utils;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import me.zhouzhuo810.magpiex.utils.AppContextHolder;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.R;

public abstract class AppMarketUtils {

    public static void openInMarket(final String packageName, String appMarketPackage) {
        try {
            // A null or empty package name does nothing and shows no toast.
            if (!TextUtils.isEmpty(packageName)) {
                Uri uri = Uri.parse("market://details?id=" + packageName);
                final Intent intent = new Intent("android.intent.action.VIEW", uri);
                if (!TextUtils.isEmpty(appMarketPackage)) {
                    // With no store package set, the system picks whichever installed app handles
                    // market links.
                    intent.setPackage(appMarketPackage);
                }
                // The flag is needed because an application context, not an Activity, starts the
                // intent.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppContextHolder.getContext().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastHelper.showShortToast(ResourceUtils.getString(R.string.error_try_again_late));
        }
    }
}
