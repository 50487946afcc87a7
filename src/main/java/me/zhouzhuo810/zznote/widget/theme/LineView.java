/*
 * Plain view with no behavior of its own beyond View; its only constructor takes an attribute set,
 * which may be null.
 */
package me.zhouzhuo810.zznote.widget.theme;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class LineView extends View {

    public LineView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }
}
