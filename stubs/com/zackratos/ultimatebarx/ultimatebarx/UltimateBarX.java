/* Small replacement for UltimateBarX (com.zackratos.ultimatebarx, not served): sets the status or
 * navigation bar colour and icon shade of an activity's window. */
package com.zackratos.ultimatebarx.ultimatebarx;

import android.graphics.Color;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.FragmentActivity;

public final class UltimateBarX {

    /** Kotlin's companion object, as the library is written in Kotlin. */
    public static final Companion Companion = new Companion();

    public static final class Companion {
        public UltimateBarX with(FragmentActivity activity) {
            return new UltimateBarX(activity);
        }
    }

    private final FragmentActivity activity;
    private boolean light;
    private boolean fitWindow = true;
    private int color = Color.TRANSPARENT;
    private int lvLightColor = Color.TRANSPARENT;

    private UltimateBarX(FragmentActivity activity) {
        this.activity = activity;
    }

    /** Dark icons on a light bar. */
    public UltimateBarX light(boolean light) {
        this.light = light;
        return this;
    }

    public UltimateBarX colorRes(int colorRes) {
        color = ContextCompat.getColor(activity, colorRes);
        return this;
    }

    /** Colour used instead when light is asked for but the system can't darken the icons. */
    public UltimateBarX lvLightColor(int color) {
        lvLightColor = color;
        return this;
    }

    public UltimateBarX lvLightColorRes(int colorRes) {
        return lvLightColor(ContextCompat.getColor(activity, colorRes));
    }

    /** Whether the content stays clear of the bar (true) or is drawn under it. */
    public UltimateBarX fitWindow(boolean fitWindow) {
        this.fitWindow = fitWindow;
        return this;
    }

    /** A transparent bar with the content drawn under it. */
    public UltimateBarX transparent() {
        color = Color.TRANSPARENT;
        fitWindow = false;
        return this;
    }

    public void applyStatusBar() {
        Window window = prepare();
        window.setStatusBarColor(barColor(Build.VERSION.SDK_INT >= 23));
        new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(light);
    }

    public void applyNavigationBar() {
        Window window = prepare();
        window.setNavigationBarColor(barColor(Build.VERSION.SDK_INT >= 26));
        new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightNavigationBars(light);
    }

    private Window prepare() {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        WindowCompat.setDecorFitsSystemWindows(window, fitWindow);
        return window;
    }

    private int barColor(boolean canLightIcons) {
        return light && !canLightIcons ? lvLightColor : color;
    }
}
