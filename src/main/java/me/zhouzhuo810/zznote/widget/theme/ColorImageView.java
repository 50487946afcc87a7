/*
 * Image view that re-tints itself with the current theme color each time setImageDrawable is
 * called, so a newly set drawable follows the theme instead of keeping its own colors.
 */
package me.zhouzhuo810.zznote.widget.theme;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import me.zhouzhuo810.zznote.utils.DrawableUtils;

public class ColorImageView extends AppCompatImageView {

    public ColorImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        // The super call runs first so the tint lands on the new drawable; a tint error is only
        // printed.
        super.setImageDrawable(drawable);
        int color = DrawableUtils.getThemeColor();
        applyThemeColor(color);
    }

    public void applyThemeColor(int color) {
        try {
            DrawableUtils.setImageTint(this, color);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
