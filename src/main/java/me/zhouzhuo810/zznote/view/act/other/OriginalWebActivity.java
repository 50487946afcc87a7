/*
 * Shows a web page passed in through the intent extras "url" and "title" in an embedded WebView,
 * with a progress bar driven by page loading and a title that follows the page's own title.
 * initView finds the views, then calls initData to configure and load the WebView, then initEvent
 * to wire the buttons, and finally builds the skin holder and applies the day or night theme; each
 * step uses fields set by the one before it. URL loads are intercepted: a fixed OAuth callback
 * prefix returns a code to the caller, several app schemes and any non-web link are handed to the
 * system as view intents, and web links stay in the WebView. Back navigation walks the WebView
 * history before closing the screen.
 */
package me.zhouzhuo810.zznote.view.act.other;

import theme.DisposableHolder;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import me.zhouzhuo810.zznote.R;

import me.zhouzhuo.zzhorizontalprogressbar.ZzHorizontalProgressBar;
import me.zhouzhuo810.zznote.event.NightModeChangeEvent;
import me.zhouzhuo810.zznote.utils.DateTimeUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.widget.MyWebView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import swipeback.SwipeBackSupport;

public class OriginalWebActivity extends BaseActivity {

    private MyWebView webView;
    /**
     * Start address taken from the intent in initData; it is also the value handed to the base
     * URL-loading callback for web links.
     */
    private String url;
    private ZzHorizontalProgressBar progressBar;
    private TextView titleView;

    @Override
    public int getLayoutId() {
        // Window setup happens here, before the layout id is returned; the keyboard starts hidden
        // and the window resizes when it opens, so page inputs are not covered.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return 2131492933;
    }

    /**
     * Steps back one page in the WebView history and closes the screen only when there is no
     * earlier page, so the back arrow and the system back key act like a browser's back.
     */
    private void goBackOrFinish() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void initData() {
        // Both extras may be missing: an empty title keeps the layout's own title, and a null url
        // skips the load at the end of this method.
        url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        // getDir creates these private app directories on first use, so the paths exist before the
        // WebView stores anything there.
        WebSettings settings = webView.getSettings();
        //设置数据库缓存路径
        settings.setDatabasePath(this.getDir("databases", Context.MODE_PRIVATE).getPath());
        //设置定位的数据库路径
        settings.setGeolocationDatabasePath(this.getDir("geolocation", Context.MODE_PRIVATE)
                .getPath());

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar is hidden; below that it shows the current percentage, e.g. 40
                // sets the bar to 40.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Once the page reports a title, it replaces the one that came from the intent.
                titleView.setText(title);
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The authorization code is everything after the fixed callback prefix, e.g.
                // prefix followed by "abc123" yields "abc123". It goes back as the "code" extra
                // with RESULT_OK, and returning true keeps the WebView from loading the callback
                // page.
                if (url.startsWith("https://openapi.alipan.com/oauth/authorize/callback?code=")) {
                    url = url.replace("https://openapi.alipan.com/oauth/authorize/callback?code=", "");
                    setResult(RESULT_OK, new Intent().putExtra("code", url));
                    closeAct();
                    return true;
                }

                // 淘宝
                if (url.startsWith("taobao")) {
                    // The app scheme link is opened with a view intent in a new task. If no app
                    // can handle it, startActivity throws and a short toast is shown instead.
                    // Either way, true is returned so the WebView never loads the link itself.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastHelper.showShortToast("无法跳转到对应APP");
                    }
                    return true;
                }
                // Same handling for the next scheme prefix; the checks run in order and the first
                // match returns.
                if (url.startsWith("tbopen")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastHelper.showShortToast("无法跳转到对应APP");
                    }
                    return true;
                }
                // 拼多多
                if (url.startsWith("pinduoduo")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastHelper.showShortToast("无法跳转到对应APP");
                    }
                    return true;
                }
                // QQ授权
                if (url.startsWith("wtloginmqq")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastHelper.showShortToast("无法跳转到对应APP");
                    }
                    return true;
                }

                if (!url.startsWith("http") && !url.startsWith("https") && !url.startsWith("www")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastHelper.showShortToast("尝试启动网页中的APP失败");
                    }
                    return true;
                }

                // Web links fall through to the base class, which returns false, so the WebView
                // loads them itself.
                return super.shouldOverrideUrlLoading(view, OriginalWebActivity.this.url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The base version of this overload forwards to the String overload above, so the
                // same routing also applies on platforms that call this one.
                return super.shouldOverrideUrlLoading(view, request);
            }
        });
        // Only a non-null url is loaded; without one the WebView stays blank.
        if (url != null) {
            webView.requestFocus();
            webView.loadUrl(url);
        }
    }

    @Override
    public void initEvent() {
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow steps back through page history, while the close button below
                // finishes at once.
                goBackOrFinish();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private ImageView closeButton;

    @Override
    public void initView(Bundle savedInstanceState) {
        // Swipe-to-go-back is turned off, so the screen is left only through the back key or the
        // two buttons.
        SwipeBackSupport.getPage(this).setEnabled(false);
        titleView = (TextView) findViewById(R.id.tv_title);
        webView = findViewById(2131298362);
        closeButton = findViewById(2131296764);
        progressBar = findViewById(me.zhouzhuo810.zznote.R.id.progress_bar);
        // initData and initEvent run only after all the views above are found, because both use
        // these fields. The skin holder must exist before switchDayNightMode, which calls setTheme
        // on it.
        initData();
        initEvent();
        skinHelper = new DisposableHolder.Builder(this)
                .textColor(R.id.tv_title, 2130970807)
                .backgroundColor(2131297594, 2130970806)
                .backgroundColor(2131298362, 2130970792)
                .create();
        // Theme errors are printed and ignored, so the page still opens.
        try {
            switchDayNightMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isNightMode() {
        // Automatic mode, which is on by default, follows the time of day; with it off, the manual
        // flag decides, and that flag is off by default.
        boolean autoChange = PreferenceUtils.getBoolean("sp_key_of_is_night_mode_auto", true);
        if (autoChange) {
            return DateTimeUtils.isNightTime();
        } else {
            return PreferenceUtils.getBoolean("sp_key_of_is_night_mode_hand", false);
        }
    }

    @Override
    public void switchDayNightMode() {
        // Status bar styling is reapplied on every switch, then the skin is set to one of two
        // fixed themes.
        transBar(this);
        if (isNightMode()) {
            skinHelper.setTheme(2131952038);
        } else {
            skinHelper.setTheme(2131951970);
        }
    }

    private DisposableHolder skinHelper;

    @Override
    protected void onSwipeBack() {

    }

    /**
     * Runs on the main thread for each night mode change event, so the views can be restyled
     * directly; errors are printed and ignored.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNightModeChanged(NightModeChangeEvent event) {
        try {
            switchDayNightMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // The system back key behaves the same as the back arrow.
        goBackOrFinish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            // In landscape the window may extend past the screen insets, and portrait restores the
            // normal limits; any other orientation leaves the flag as it was.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
