/* Stand-in for the maker's library magpiex (not served): reads strings, arrays, colours and drawables from the app context, and applies the screen adaptation to inflated views. */
package me.zhouzhuo810.magpiex.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import base.BaseApplication;

public final class ResourceUtils {

    /**
     * Width in dp that the app's layouts are drawn for; with adaptation on, sizes follow the real
     * screen width in this proportion.
     */
    private static final float DESIGN_WIDTH_DP = 360f;

    private ResourceUtils() {
    }

    public static String getString(int resId) {
        return AppContextHolder.getContext().getString(resId);
    }

    public static String[] getStringArray(int resId) {
        return AppContextHolder.getContext().getResources().getStringArray(resId);
    }

    public static Drawable getDrawable(int resId) {
        return ContextCompat.getDrawable(AppContextHolder.getContext(), resId);
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(AppContextHolder.getContext(), resId);
    }

    /**
     * The int value of a resource: an integer, a boolean (0/1) or a colour; a colour given as a
     * selector file yields its default colour.
     */
    public static int getInt(int resId) {
        Context context = AppContextHolder.getContext();
        TypedValue value = new TypedValue();
        context.getResources().getValue(resId, value, true);
        if (value.type >= TypedValue.TYPE_FIRST_INT && value.type <= TypedValue.TYPE_LAST_INT) {
            return value.data;
        }
        if (value.type == TypedValue.TYPE_DIMENSION) {
            return context.getResources().getDimensionPixelSize(resId);
        }
        return ContextCompat.getColor(context, resId);
    }

    /**
     * A pixel size as the screen adaptation wants it (unchanged while adaptation is off).
     */
    public static int scaleSize(int px) {
        float factor = scaleFactor();
        if (factor == 1f || px == 0) {
            return px;
        }
        int scaled = Math.round(px * factor);
        return scaled == 0 ? (px > 0 ? 1 : -1) : scaled;
    }

    /**
     * Applies the screen adaptation to a freshly inflated view tree: sizes, margins, paddings and
     * text sizes (nothing happens while adaptation is off).
     */
    public static void scaleView(View view) {
        if (view == null || scaleFactor() == 1f) {
            return;
        }
        scaleOne(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                scaleView(group.getChildAt(i));
            }
        }
    }

    private static void scaleOne(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null) {
            if (lp.width > 0) {
                lp.width = scaleSize(lp.width);
            }
            if (lp.height > 0) {
                lp.height = scaleSize(lp.height);
            }
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                boolean relative = mlp.isMarginRelative();
                int start = mlp.getMarginStart();
                int end = mlp.getMarginEnd();
                mlp.setMargins(scaleSize(mlp.leftMargin), scaleSize(mlp.topMargin),
                        scaleSize(mlp.rightMargin), scaleSize(mlp.bottomMargin));
                if (relative) {
                    mlp.setMarginStart(scaleSize(start));
                    mlp.setMarginEnd(scaleSize(end));
                }
            }
            view.setLayoutParams(lp);
        }
        view.setPadding(scaleSize(view.getPaddingLeft()), scaleSize(view.getPaddingTop()),
                scaleSize(view.getPaddingRight()), scaleSize(view.getPaddingBottom()));
        view.setMinimumWidth(scaleSize(view.getMinimumWidth()));
        view.setMinimumHeight(scaleSize(view.getMinimumHeight()));
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * scaleFactor());
        }
    }

    private static float scaleFactor() {
        Context context = AppContextHolder.getContext();
        if (!(context instanceof BaseApplication) || ((BaseApplication) context).isScreenAdaptDisable()) {
            return 1f;
        }
        Resources res = context.getResources();
        float widthDp = res.getDisplayMetrics().widthPixels / res.getDisplayMetrics().density;
        return widthDp / DESIGN_WIDTH_DP;
    }
}
