/*
 * Starts activities for web links: openUrl hands the link to any installed viewer through a
 * chooser, openInApp opens the app's own page. Both add a new-task flag when the context is not an
 * activity.
 */
package me.zhouzhuo810.zznote.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.view.act.other.OriginalWebActivity;

/**
 * Opens web links, in a browser of the user's choice or in the app's own web page.
 */
public abstract class BrowserUtils {

    /**
     * Lets the user pick a browser for the link; without any browser a toast says so.
     */
    public static void openUrl(Context context, String url) {
        if (url == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // resolveActivity checks that something can view the URL; starting the chooser without any
        // handler would leave the user with nothing to pick.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            Intent chooser = Intent.createChooser(intent, context.getString(R.string.title_browser));
            // An activity started from a non-activity context, such as the application context,
            // needs FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof android.app.Activity)) {
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(chooser);
        } else {
            ToastHelper.showShortToast(context.getString(R.string.no_browser_error));
        }
    }

    /**
     * Shows the link in the app's own web page.
     */
    public static void openInApp(Context context, String url) {
        // The link travels as the "url" extra, passed on as given, null included.
        Intent intent = new Intent(context, OriginalWebActivity.class).putExtra("url", url);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
