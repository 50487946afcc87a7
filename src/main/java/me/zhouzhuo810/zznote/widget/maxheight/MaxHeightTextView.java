/*
 * Measures a CustomFontTextView with an AT_MOST limit of maxHeight in place of the parent's height
 * spec whenever maxHeight is positive. Otherwise it measures normally.
 */
package me.zhouzhuo810.zznote.widget.maxheight;

import android.content.Context;
import android.util.AttributeSet;

import me.zhouzhuo810.zznote.widget.theme.CustomFontTextView;

public class MaxHeightTextView extends CustomFontTextView {
    private int maxHeight;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, maxHeight > 0
                ? MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
                : heightMeasureSpec);
    }

    protected MaxHeightTextView() {
        super(null, null);
    }

    public MaxHeightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
