package me.zhouzhuo810.zznote.widget.theme;

import android.content.Context;
import android.util.AttributeSet;

import cn.forward.androids.views.d;

import me.zhouzhuo810.zznote.application.MyApplication;

public class CustomFontSTextView extends d {

    public CustomFontSTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    private void applyFont() {
        setTypeface(MyApplication.getFont());
    }
}
