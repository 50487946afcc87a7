/*
 * Alpha text view from the QMUI library that sets the app-wide typeface once in its constructor;
 * the only constructor takes an attribute set, as layout inflation supplies.
 */
package me.zhouzhuo810.zznote.widget.theme;

import android.content.Context;
import android.util.AttributeSet;

import com.qmuiteam.qmui.alpha.QMUIAlphaTextView;

import me.zhouzhuo810.zznote.application.MyApplication;

public class CustomFontQMUIAlphaTextView extends QMUIAlphaTextView {

    public CustomFontQMUIAlphaTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    private void applyFont() {
        setTypeface(MyApplication.getFont());
    }
}
