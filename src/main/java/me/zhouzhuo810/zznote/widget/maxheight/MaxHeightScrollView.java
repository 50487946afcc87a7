/*
 * Caps a ScrollView's height at 60% of the screen height in portrait and 40% in landscape. The cap
 * is computed once at construction and applied in onMeasure as an AT_MOST spec.
 */
package me.zhouzhuo810.zznote.widget.maxheight;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.ScrollView;

import me.zhouzhuo810.magpiex.utils.ScreenUtils;

/**
 * 提供最大测量高度的ScrollView
 * 默认使用屏幕高度的60%作为最大高度，横屏时候40%
 */
public class MaxHeightScrollView extends ScrollView {

    private int maxHeight;

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        resolveMaxHeight(context, attrs);
    }

    private void resolveMaxHeight(Context context, AttributeSet attrs) {
        // The cap uses the orientation at construction time. Any other orientation value leaves
        // maxHeight at 0, so onMeasure passes the parent's spec through unchanged.
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            maxHeight = (int) (ScreenUtils.getScreenHeight() * 0.4f);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            maxHeight = (int) (ScreenUtils.getScreenHeight() * 0.6f);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, maxHeight > 0
                ? MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
                : heightMeasureSpec);
    }
}
