/*
 * Caps a SwipeRecyclerView's measured height at a fraction of the screen height, fixed once when
 * the view is constructed. resolveMaxHeight picks the portrait or landscape ratio from the layout
 * attributes, and onMeasure turns the result into an AT_MOST limit.
 */
package me.zhouzhuo810.zznote.widget.maxheight;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import me.zhouzhuo810.magpiex.utils.ScreenUtils;
import me.zhouzhuo810.zznote.R;

/**
 * 提供最大测量高度的RecyclerView
 * 默认使用屏幕高度的60%作为最大高度，横屏时候40%
 */
public class MaxHeightRecyclerView extends SwipeRecyclerView {

    private int maxHeight;
    private float landscapeRatio;
    private float portraitRatio;

    public MaxHeightRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        resolveMaxHeight(context, attrs);
    }

    private void resolveMaxHeight(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.MaxHeightRecyclerView);
            // Ratios are read from the styled attributes by index, defaulting to 0.4 for landscape
            // and 0.6 for portrait. The TypedArray is recycled right after.
            landscapeRatio = ta.getFloat(0, 0.4f);
            portraitRatio = ta.getFloat(3, 0.6f);
            ta.recycle();
        } else {
            landscapeRatio = 0.4f;
            portraitRatio = 0.6f;
        }
        // Orientation is read only here, so the cap stays as computed for the life of the view.
        // Any orientation other than landscape or portrait leaves maxHeight at 0, which turns the
        // cap off.
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            maxHeight = (int) (ScreenUtils.getScreenHeight() * landscapeRatio);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            maxHeight = (int) (ScreenUtils.getScreenHeight() * portraitRatio);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For example, a 2000px screen in portrait gives maxHeight 1200, so the list is measured
        // at most 1200px tall whatever spec the parent passed.
        super.onMeasure(widthMeasureSpec, maxHeight > 0
                ? MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
                : heightMeasureSpec);
    }
}
