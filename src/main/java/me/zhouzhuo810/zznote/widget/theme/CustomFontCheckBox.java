/*
 * Check box that, once at construction, takes the app-wide typeface and tints its box with the
 * theme color; nothing re-applies them, so later theme changes do not reach an existing instance.
 */
package me.zhouzhuo810.zznote.widget.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;

import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.utils.DrawableUtils;

public class CustomFontCheckBox extends AppCompatCheckBox {

    public CustomFontCheckBox(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        applyFontAndTint();
    }

    private void applyFontAndTint() {
        setTypeface(MyApplication.getFont());
        int color = DrawableUtils.getThemeColor();
        // valueOf gives one color for every state, checked or unchecked.
        this.setButtonTintList(ColorStateList.valueOf(color));
    }

}
