/* Stand-in for the maker's library magpiex (not served): holds the application context the app's BaseApplication sets. */
package me.zhouzhuo810.magpiex.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import base.BaseApplication;
import me.zhouzhuo810.magpiex.ui.act.BaseActivity;

public final class AppContextHolder {

    private static Context sContext;

    private AppContextHolder() {
    }

    /**
     * Called by BaseApplication in attachBaseContext/onCreate.
     */
    public static void init(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Context getContext() {
        if (sContext == null) {
            // Before BaseApplication has set it (e.g. a ContentProvider starting first), use the
            // running Application.
            try {
                Object app = Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
                if (app instanceof Application) {
                    sContext = (Application) app;
                }
            } catch (Exception ignored) {
            }
        }
        return sContext;
    }

    /**
     * True when the app asks for debug logging (BaseApplication.isDebugEnable) or is debuggable.
     */
    public static boolean isDebugLogEnabled() {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        if (context instanceof BaseApplication && ((BaseApplication) context).isDebugEnable()) {
            return true;
        }
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Recreates every living magpiex activity so that changed settings (fonts, theme) are read again.
     */
    public static void refresh() {
        for (Activity activity : BaseActivity.getLivingActivities()) {
            if (!activity.isFinishing()) {
                activity.recreate();
            }
        }
    }

    /**
     * Restarts the app's UI: every task of the app is cleared and the launcher activity started anew.
     */
    public static void restartApp() {
        Context context = getContext();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        for (Activity activity : BaseActivity.getLivingActivities()) {
            activity.finish();
        }
        context.startActivity(intent);
    }
}
