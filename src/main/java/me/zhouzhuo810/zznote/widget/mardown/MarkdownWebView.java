/*
 * Shows rendered notes in a WebView with JavaScript, DOM storage and file access enabled, plays
 * page videos full screen, and reports double taps. When the page asks for a custom view, the
 * WebChromeClient calls enterFullScreen, which wraps that view in a black container on the
 * activity's decor view, hides the navigation bar and forces landscape. onHideCustomView calls
 * exitFullScreen, which undoes those steps. Both methods share fullScreenContainer and
 * customViewCallback, and a non-null container marks the full-screen state. The hosting context
 * must be an Activity, because both paths cast it.
 */
package me.zhouzhuo810.zznote.widget.mardown;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.CustomViewCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import me.zhouzhuo810.zznote.event.DoubleClickEvent;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.SdkVersionUtils;

import org.greenrobot.eventbus.EventBus;

public class MarkdownWebView extends WebView {

    private FrameLayout fullScreenContainer;
    private CustomViewCallback customViewCallback;
    private int bgColor;

    public MarkdownWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Failures while applying settings are logged rather than thrown, so the view is still
        // constructed.
        try {
            initSettings();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no custom view is showing, since a null container marks that state.
     */
    private void exitFullScreen() {
        if (fullScreenContainer == null) {
            return;
        }

        FrameLayout decorView = (FrameLayout) ((Activity) getContext()).getWindow().getDecorView();

        // On Android 11 and later, the navigation bar is shown again through the insets controller
        // only if it is currently hidden. Older versions instead clear the UI flags set in
        // enterFullScreen.
        if (SdkVersionUtils.isAndroid11OrLater()) {
            if (decorView.getRootWindowInsets() != null && !decorView.getRootWindowInsets().isVisible(WindowInsets.Type.navigationBars())) {
                decorView.getWindowInsetsController().show(WindowInsets.Type.navigationBars());
            }
        } else {
            this.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        fullScreenContainer.removeAllViews();
        decorView.removeView(fullScreenContainer);
        fullScreenContainer = null;
        // After the container is detached, the page's callback is notified and then cleared
        // together with the container.
        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
        }
        customViewCallback = null;
    }

    private void initSettings() {
        // A transparent background lets the parent's color show through. The overridden
        // setBackgroundColor also records the color in bgColor.
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setDrawingCacheEnabled(true);
        this.setDrawingCacheQuality(WebView.DRAWING_CACHE_QUALITY_HIGH);
        WebSettings webSettings = this.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSettings.setDefaultTextEncodingName("UTF-8");

        this.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onHideCustomView() {
                super.onHideCustomView();
                exitFullScreen();
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
                enterFullScreen(view, callback);
            }
        });
    }

    /**
     * If a custom view is already showing, the new one is refused by reporting it hidden at once,
     * so at most one full-screen container exists at a time.
     */
    private void enterFullScreen(View view, CustomViewCallback callback) {
        if (fullScreenContainer != null) {
            if (callback != null) {
                callback.onCustomViewHidden();
            }
            return;
        }
        fullScreenContainer = new FrameLayout(getContext());
        fullScreenContainer.setBackgroundColor(Color.BLACK);
        // The callback is kept so that exitFullScreen can tell the page when full screen ends.
        customViewCallback = callback;
        fullScreenContainer.addView(view);

        FrameLayout decorView = (FrameLayout) ((Activity) getContext()).getWindow().getDecorView();
        if (SdkVersionUtils.isAndroid11OrLater()) {
            if (decorView.getRootWindowInsets() != null && decorView.getRootWindowInsets().isVisible(WindowInsets.Type.navigationBars())) {
                decorView.getWindowInsetsController().setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                decorView.getWindowInsetsController().hide(WindowInsets.Type.navigationBars());
            }
        } else {
            this.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_IMMERSIVE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        decorView.addView(fullScreenContainer);
    }

    public int getBgColor() {
        return bgColor;
    }

    /**
     * Records the requested color in bgColor even if the platform call throws, so getBgColor
     * returns the last color asked for.
     */
    @Override
    public void setBackgroundColor(int color) {
        try {
            super.setBackgroundColor(color);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.bgColor = color;
    }

    /**
     * A double tap posts a DoubleClickEvent on the default EventBus when the read-mode
     * double-click preference is on, which it is by default. The detector's own return value is
     * ignored by onTouchEvent.
     */
    GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (PreferenceUtils.getBoolean2("sp_key_of_is_read_mode_double_click", true)) {
                EventBus.getDefault().post(new DoubleClickEvent());
            }
            return true;
        }
    });

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }
        // The detector only observes events; the return value still comes from WebView, so
        // WebView's own touch handling is unchanged.
        return super.onTouchEvent(event);
    }
}
