/*
 * Opens the in-app browser on a sign-in address and checks how its WebViewClient treats links. The
 * browser must load the given url at once and leave an ordinary link to the page. It must also
 * catch the callback link, finishing with the code from that link's query as its result. The
 * WebView is found by walking the decor view, and link requests are built by hand because no page
 * is really loaded.
 */
package me.zhouzhuo810.zznote.view.act.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The in-app browser: help pages, and the cloud-drive sign-in page that hands back its code. */
@RunWith(RobolectricTestRunner.class)
public class OriginalWebActivityTest {

    /**
     * The activity's WebView, found by searching its whole window.
     */
    private static WebView webViewOf(Activity activity) {
        return findWebView(activity.getWindow().getDecorView());
    }

    /**
     * Depth-first search returning the first WebView under the given view, or null if there is
     * none.
     */
    private static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A link the page follows, as WebView hands it to its client. */
    private static WebResourceRequest navigation(String url) {
        // Describes a user-started GET in the main frame with no headers and no redirect, which is
        // what the client receives when a link on a page is followed.
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return true;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    @Test
    public void signInCallbackReturnsTheCodeInsteadOfLoading() {
        String signIn = "https://openapi.alipan.com/oauth/authorize?client_id=x";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OriginalWebActivity.class)
                .putExtra("url", signIn).putExtra("title", "Sign in");
        OriginalWebActivity web = Robolectric.buildActivity(OriginalWebActivity.class, intent).setup().get();
        WebView webView = webViewOf(web);
        // The url extra is loaded as soon as the activity is set up.
        assertEquals(signIn, shadowOf(webView).getLastLoadedUrl());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // An ordinary link is left to the page.
        assertEquals(false, client.shouldOverrideUrlLoading(webView, navigation("https://openapi.alipan.com/next")));
        // The callback address is intercepted: true means the WebView does not load it itself.
        assertTrue(client.shouldOverrideUrlLoading(webView,
                navigation("https://openapi.alipan.com/oauth/authorize/callback?code=abc123")));
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        // The code query parameter, abc123 here, comes back under "code" with RESULT_OK, and the
        // screen finishes.
        assertEquals("abc123", shadowOf(web).getResultIntent().getStringExtra("code"));
        assertTrue(web.isFinishing());
    }
}
