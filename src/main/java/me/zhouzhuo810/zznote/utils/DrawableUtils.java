/*
 * Recolors views and drawables with the app's theme colors. Theme colors come from getThemeColor,
 * which reads either a stored custom value or an entry of a color array chosen by day or night
 * mode. setCheckBoxTheme passes that color into createCheckableDrawable, which tints the checked
 * drawable through tintDrawable. Drawables are mutated before recoloring so that other drawables
 * loaded from the same resource keep their colors. Several helpers swallow exceptions, so a
 * drawable of an unexpected type is left unchanged instead of failing.
 */
package me.zhouzhuo810.zznote.utils;

import android.content.Context;
import android.graphics.BlendMode;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import me.zhouzhuo810.zznote.R;

public abstract class DrawableUtils {

    /**
     * Only a GradientDrawable background is recolored and others are ignored. Stroke and fill sit
     * in separate try blocks so a failure in one still lets the other apply.
     */
    public static void setCheckBoxColors(CheckBox checkBox, int strokeColor, int strokeWidth, int bgColor) {
        Drawable background = checkBox.getBackground();
        if(background instanceof GradientDrawable) {
            GradientDrawable mutate = (GradientDrawable) background.mutate();
            try {
                mutate.setStroke(strokeWidth, strokeColor);
            } catch (Exception e) {
            }
            try {
                mutate.setColor(bgColor);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Any id other than 14 indexes theme_colors or theme_colors_night, so it must be a valid index
     * into that array. The custom branch falls back to colorAccent when no value is stored for the
     * mode.
     */
    public static int getThemeColor(int themeColorId, boolean isNight){
        // 14 means a custom color stored in preferences
        if (themeColorId == 14) {
            return PreferenceUtils.getIntOrDefault(isNight ? "sp_key_of_theme_icon_color_value_night" : "sp_key_of_theme_icon_color_value",
                    ResourceUtils.getResourceInt(R.color.colorAccent));
        } else {
            return Color.parseColor(ResourceUtils.getResourceStringArray(isNight ? R.array.theme_colors_night : R.array.theme_colors)[themeColorId]);
        }
    }

    /**
     * Reads the stored theme choice for the current day or night mode, defaulting to index 0, and
     * resolves it through getThemeColor; the no-argument getThemeColor only forwards here.
     */
    public static int getThemeIconColor() {
        boolean nightMode = FontThemeUtils.isNightMode();
        return getThemeColor(PreferenceUtils.getIntOrDefault(nightMode ? "sp_key_of_theme_icon_color_night" : "sp_key_of_theme_icon_color", 0), nightMode);
    }

    public static int getThemeColor() {
        return getThemeIconColor();
    }

    /**
     * Day and night use separate preference keys, and both fall back to colorGray.
     */
    public static int getTodoUncheckColor(boolean isNight) {
        if (isNight) {
            return PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_todo_uncheck_color_night", ResourceUtils.getResourceInt(R.color.colorGray));
        }
        return PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_todo_uncheck_color_day", ResourceUtils.getResourceInt(R.color.colorGray));
    }

    /**
     * StateListDrawable uses the first matching entry: checked, then selected, then the empty set
     * as catch-all, so the normal drawable shows only when neither state applies. Passing -1
     * leaves that state with a null drawable. The selected drawable is tinted with background via
     * SRC_ATOP, which keeps its shape but replaces its colors.
     */
    public static StateListDrawable createCheckableDrawable(Context context, int strokeNormalRes, int strokeSelectRes, int background) {
        StateListDrawable bg_push = new StateListDrawable();
        Drawable stroke = strokeNormalRes == -1 ? null : context.getResources().getDrawable(strokeNormalRes);
        Drawable solid = strokeSelectRes == -1 ? null : context.getResources().getDrawable(strokeSelectRes);
        if (solid != null) {
            try {
                solid = solid.mutate();
                tintDrawable(solid, background);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        bg_push.addState(new int[]{android.R.attr.state_checked}, solid);
        bg_push.addState(new int[]{android.R.attr.state_selected}, solid);
        bg_push.addState(new int[]{}, stroke);
        return bg_push;
    }

    /**
     * Pressed-while-enabled and disabled show the stroke drawable, and every other state falls to
     * the solid one, which is why the empty set is added last. The solid drawable must be a
     * GradientDrawable for its fill to change; otherwise the cast failure is printed and it keeps
     * its resource color.
     */
    public static StateListDrawable createEnabledStateDrawable(Context context, int strokeNormalRes, int solidRes, int background) {
        StateListDrawable bg_push = new StateListDrawable();
        Drawable stroke = strokeNormalRes == -1 ? null : context.getResources().getDrawable(strokeNormalRes);
        Drawable solid = solidRes == -1 ? null : context.getResources().getDrawable(solidRes);
        if (solid != null) {
            try {
                GradientDrawable gradientDrawable = (GradientDrawable) solid.mutate();
                gradientDrawable.setColor(background);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        bg_push.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, stroke);
        bg_push.addState(new int[]{-android.R.attr.state_enabled}, stroke);
        bg_push.addState(new int[]{}, solid);
        return bg_push;
    }

    /**
     * API 29 and later use BlendModeColorFilter, older versions the PorterDuff overload, both
     * SRC_ATOP so the color covers only pixels the drawable already draws.
     */
    public static void tintDrawable(Drawable drawable, int color) {
        if (Build.VERSION.SDK_INT >= 29) {
            drawable.setColorFilter(new android.graphics.BlendModeColorFilter(color, BlendMode.SRC_ATOP));
        } else {
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    public static void applyColorMatrixToViews(int color, ImageView... views) {
        int cr = Color.red(color),
                cg = Color.green(color),
                cb = Color.blue(color),
                ca = Color.alpha(color);
        // replaces RGB with the given color and scales the alpha by the color's alpha
        float[] matrix = new float[]{
                0, 0, 0, 0, cr,
                0, 0, 0, 0, cg,
                0, 0, 0, 0, cb,
                0, 0, 0, 1f * ca / 255, 0};
        // A null array or null entries are skipped, and each view gets its own filter object.
        if (views != null) {
            for (ImageView view : views) {
                if (view != null) {
                    try {
                        view.setColorFilter(new ColorMatrixColorFilter(matrix));
                    } catch (Exception e) {
                        //ignore
                    }
                }
            }
        }
    }

    public static void setImageTint(ImageView imageView, int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int a = Color.alpha(color);
        // Same matrix as applyColorMatrixToViews but for one view; a null view throws inside the
        // try and is silently ignored.
        float[] colorTransform = {
                0, 0, 0, 0, r,
                0, 0, 0, 0, g,
                0, 0, 0, 0, b,
                0, 0, 0, 1f * a / 255, 0};
        try {
            imageView.setColorFilter(new ColorMatrixColorFilter(colorTransform));
        } catch (Exception e) {
            //ignore
        }
    }

    public static void setCheckBoxTheme(Context context, CheckBox checkBox) {
        // The checkbox shows the gray ring when unchecked and the circle tinted with the current
        // theme color when checked or selected.
        checkBox.setBackground(createCheckableDrawable(context, R.drawable.shape_ring_gray, R.drawable.shape_circle, getThemeIconColor()));
    }

    public static void setViewBackgroundColor(View v, int color) {
        Drawable background = v.getBackground();
        // No background gets a plain color, a GradientDrawable gets its fill set, and any other
        // drawable is tinted with SRC_ATOP.
        if(background == null){
            v.setBackgroundColor(color);
        } else if(background instanceof GradientDrawable){
            GradientDrawable mutate = (GradientDrawable) background.mutate();
            mutate.setColor(color);
        } else {
            Drawable mutate = background.mutate();
            tintDrawable(mutate, color);
        }
    }

    public static void setViewStrokeColor(View v, int color) {
        Drawable background = v.getBackground();
        // The stroke width is fixed at 2dp, and backgrounds other than GradientDrawable are left
        // as they are.
        if(background != null && background instanceof GradientDrawable){
            GradientDrawable mutate = (GradientDrawable) background.mutate();
            mutate.setStroke(UiUtils.dpToPxInt(2), color);
        }
    }

    /**
     * The focused drawable gets a 1dp stroke in the given color and is matched before the empty
     * catch-all state; the result replaces the EditText's background.
     */
    public static void setEditTextBackground(Context context, EditText editText, int strokeNormal, int strokeFocused, int color) {
        StateListDrawable bg_push = new StateListDrawable();
        Drawable stroke = strokeNormal == -1 ? null : context.getResources().getDrawable(strokeNormal);
        Drawable solid = strokeFocused == -1 ? null : context.getResources().getDrawable(strokeFocused);
        if (solid != null) {
            try {
                GradientDrawable sliid = (GradientDrawable) solid.mutate();
                sliid.setStroke(UiUtils.dpToPxInt(1), color);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        bg_push.addState(new int[]{android.R.attr.state_focused}, solid);
        bg_push.addState(new int[]{}, stroke);
        editText.setBackground(bg_push);
    }
}
