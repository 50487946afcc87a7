/*
 * Styles itself entirely in its constructor, so a layout only needs to place it and give it text.
 */
package me.zhouzhuo810.zznote.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import me.zhouzhuo810.zznote.utils.UiUtils;

/**
 * "Skip" button of the splash screen: white text on a translucent dark pill, so it reads over any
 * picture behind it.
 */
public class CustomSkipView extends AppCompatTextView {

    public CustomSkipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        GradientDrawable background = new GradientDrawable();
        // Black with 0x66 alpha, roughly 40% opaque.
        background.setColor(0x66000000);
        background.setCornerRadius(UiUtils.dpToPxInt(16));
        setBackground(background);
        setTextColor(Color.WHITE);
        // With one argument setTextSize takes scaled pixels, so 14 follows the user's font size
        // setting.
        setTextSize(14);
        setGravity(Gravity.CENTER);
        int horizontal = UiUtils.dpToPxInt(12);
        int vertical = UiUtils.dpToPxInt(4);
        setPadding(horizontal, vertical, horizontal, vertical);
    }
}
