/*
 * Text view from the androids library that sets the app-wide typeface once in its constructor; the
 * only constructor takes an attribute set, as inflation supplies.
 */
package me.zhouzhuo810.zznote.widget.theme;

import android.content.Context;
import android.util.AttributeSet;

import cn.forward.androids.views.STextView;

import me.zhouzhuo810.zznote.application.MyApplication;

public class CustomFontSTextView extends STextView {

    public CustomFontSTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    private void applyFont() {
        setTypeface(MyApplication.getFont());
    }
}
