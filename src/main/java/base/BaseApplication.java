/*
 * Sets up process-wide state in a fixed order: the context holder first, then the chosen locale
 * and the WebView data directory, each only when a subclass turns the matching hook on. The hooks
 * all default to false, so a subclass that overrides nothing gets just the context holder.
 */
package base;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.webkit.WebView;

import java.util.Locale;
import java.util.Map;

import me.zhouzhuo810.magpiex.utils.AppContextHolder;
import me.zhouzhuo810.magpiex.utils.ConfigPrefs;

/**
 * The Application base the app extends: sets AppContextHolder and offers the language,
 * screen-adaptation and WebView hooks.
 */
public abstract class BaseApplication extends Application {

    /**
     * Preference key under which the chosen language index (a key of getSupportLanguages) is kept;
     * -1 or absent means the system language.
     */
    private static final String KEY_LANGUAGE = "sp_key_of_choosed_language";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate and before content providers start, so
        // AppContextHolder is usable by code that runs that early.
        AppContextHolder.init(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppContextHolder.init(this);
        if (shouldSupportMultiLanguage()) {
            applyChosenLanguage();
        }
        if (shouldConfigWebView() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // WebView refuses to share its data directory between processes: give every process
            // but the main one its own suffix.
            String process = Application.getProcessName();
            // For example, a process named after the package plus :remote gets the suffix remote,
            // while the main process keeps the shared directory.
            if (process != null && !process.equals(getPackageName())) {
                try {
                    WebView.setDataDirectorySuffix(process.replace(getPackageName(), "").replace(":", ""));
                } catch (IllegalStateException ignored) {
                    // a WebView was already created in this process
                }
            }
        }
    }

    /**
     * Languages the app offers, by index.
     */
    public abstract Map<Integer, Locale> getSupportLanguages();

    /**
     * When true, inflated views are not scaled to the screen width (see ResourceUtils.scaleView).
     */
    public boolean isScreenAdaptDisable() {
        return false;
    }

    protected boolean shouldConfigWebView() {
        return false;
    }

    public boolean isDebugEnable() {
        return false;
    }

    public boolean shouldSupportMultiLanguage() {
        return false;
    }

    @SuppressWarnings("deprecation")
    private void applyChosenLanguage() {
        Map<Integer, Locale> languages = getSupportLanguages();
        // A null map, or a stored index with no entry in it, leaves the configuration alone.
        Locale locale = languages == null ? null : languages.get(ConfigPrefs.getInt(KEY_LANGUAGE, -1));
        if (locale == null) {
            return;
        }
        Configuration config = getResources().getConfiguration();
        config.setLocale(locale);
        // The change applies to the application's resources object, so text loaded through this
        // Application uses the chosen locale.
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }
}
