/*
 * Radio button that, once at construction, takes the app-wide typeface and tints its button with
 * the theme color; nothing re-applies them, so later theme changes do not reach an existing
 * instance.
 */
package me.zhouzhuo810.zznote.widget.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.utils.DrawableUtils;

public class CustomFontRadioButton extends AppCompatRadioButton {

    public CustomFontRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFontAndTint();
    }

    private void applyFontAndTint() {
        setTypeface(MyApplication.getFont());
        int color = DrawableUtils.getThemeColor();
        // valueOf gives one color for every state, checked or not.
        this.setButtonTintList(ColorStateList.valueOf(color));
    }

}
