/*
 * Text view that takes the app-wide typeface at construction, except in layout-editor preview,
 * where isInEditMode is true and the lookup through the application is skipped.
 */
package me.zhouzhuo810.zznote.widget.theme;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import me.zhouzhuo810.zznote.application.MyApplication;

public class CustomFontTextView extends AppCompatTextView {

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    private void applyFont() {
        if (!isInEditMode()) {
            setTypeface(MyApplication.getFont());
        }
    }
}
