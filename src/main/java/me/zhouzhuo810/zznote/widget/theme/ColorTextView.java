/*
 * Text view that has the app font through its parent class and resets its text color to the theme
 * color after every setText call.
 */
package me.zhouzhuo810.zznote.widget.theme;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import me.zhouzhuo810.zznote.utils.DrawableUtils;

public class ColorTextView extends CustomFontTextView {

    public ColorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void refreshThemeColor() {
        int color = DrawableUtils.getThemeColor();
        this.setTextColor(color);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
        refreshThemeColor();
    }

    /**
     * A color set here lasts only until the next setText, which puts the theme color back.
     */
    public void setThemeTextColor(int color) {
        this.setTextColor(color);
    }

}
