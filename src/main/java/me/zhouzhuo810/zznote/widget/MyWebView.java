/*
 * Picks the context before the WebView constructor runs, replacing it only on API levels 21 and
 * 22.
 */
package me.zhouzhuo810.zznote.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Web view for pages opened inside the app. On Android 5.0 to 5.1 the system web view crashes when
 * created with an AppCompat context, so it gets a context built from the application's
 * configuration there.
 */
public class MyWebView extends WebView {

    public MyWebView(Context context, AttributeSet attrs) {
        // Code before a super call is not allowed in Java, so the context is chosen by a static
        // method inside the call.
        super(getFixedContext(context), attrs);
    }

    private static Context getFixedContext(Context context) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Builds a fresh context from the given context's own current configuration.
            return context.createConfigurationContext(context.getResources().getConfiguration());
        }
        return context;
    }
}
