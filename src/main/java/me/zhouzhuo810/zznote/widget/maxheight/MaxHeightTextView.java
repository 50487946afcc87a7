package me.zhouzhuo810.zznote.widget.maxheight;

import me.zhouzhuo810.zznote.widget.theme.CustomFontTextView;

public class MaxHeightTextView extends CustomFontTextView {
    /**
     * Measuring is capped only while this is positive.
     */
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
}
