/*
 * Places vertical dividers between the children of a horizontal list. setItemOffsets reserves room
 * on the right of each child, or on the left when the layout is reversed. getDividerBound returns
 * the rectangle to draw, spanning the list height less padding and the per-position top and bottom
 * margins from a MarginProvider. Divider width comes from the size provider, or else from the
 * drawable's intrinsic width; Builder defaults both margins to 0 and calls checkParams before
 * constructing.
 */
package me.zhouzhuo810.zznote.view.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

public class VerticalDividerItemDecoration extends FlexibleDividerDecoration {
    private MarginProvider marginProvider;

    /**
     * 间距提供器
     */
    public interface MarginProvider {
        int getTopMargin(int position, RecyclerView parent);

        int getBottomMargin(int position, RecyclerView parent);
    }

    protected VerticalDividerItemDecoration(Builder builder) {
        super(builder);
        marginProvider = builder.marginProvider;
    }

    /**
     * The size provider wins over the drawable provider, and with neither set the call throws a
     * RuntimeException, so one of them must exist before any offset or bound is requested.
     */
    private int getDividerSize(int position, RecyclerView parent) {
        if (sizeProvider != null) {
            return sizeProvider.getDividerSize(position, parent);
        }
        if (drawableProvider != null) {
            return drawableProvider.getDrawable(position, parent).getIntrinsicWidth();
        }
        throw new RuntimeException("failed to get size");
    }

    @Override
    protected Rect getDividerBound(int position, RecyclerView rv, View child) {
        Rect bounds = new Rect(0, 0, 0, 0);
        int translationX = (int) ViewCompat.getTranslationX(child);
        int translationY = (int) ViewCompat.getTranslationY(child);
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

        // The vertical extent follows the child's translationY, so the divider moves with an item
        // that is being shifted.
        bounds.top = rv.getPaddingTop() + marginProvider.getTopMargin(position, rv) + translationY;
        bounds.bottom = rv.getHeight() - rv.getPaddingBottom() -
                marginProvider.getBottomMargin(position, rv) + translationY;

        int dividerSize = getDividerSize(position, rv);
        boolean reverseLayout = isReverseLayout(rv);
        if (dividerType == DividerType.DRAWABLE) {
            if (reverseLayout) {
                bounds.right = child.getLeft() - params.leftMargin + translationX;
                bounds.left = bounds.right - dividerSize;
            } else {
                bounds.left = child.getRight() + params.rightMargin + translationX;
                bounds.right = bounds.left + dividerSize;
            }
        } else {
            // A non-drawable divider becomes a zero-width line in the middle of the gap. For
            // example, child right 100, rightMargin 4, size 10 and no translation give left =
            // right = 109, while a drawable would span 104 to 114.
            int offset = dividerSize / 2;
            if (reverseLayout) {
                bounds.left = child.getLeft() - params.leftMargin - offset + translationX;
            } else {
                bounds.left = child.getRight() + params.rightMargin + offset + translationX;
            }
            bounds.right = bounds.left;
        }

        // Drawing inside the item shifts the bounds back by one divider width, and setItemOffsets
        // then reserves no space.
        if (positionInsideItem) {
            if (reverseLayout) {
                bounds.left += dividerSize;
                bounds.right += dividerSize;
            } else {
                bounds.left -= dividerSize;
                bounds.right -= dividerSize;
            }
        }

        return bounds;
    }

    @Override
    protected void setItemOffsets(Rect outRect, int position, RecyclerView parent) {
        if (positionInsideItem) {
            outRect.set(0, 0, 0, 0);
        } else if (isReverseLayout(parent)) {
            outRect.set(getDividerSize(position, parent), 0, 0, 0);
        } else {
            outRect.set(0, 0, getDividerSize(position, parent), 0);
        }
    }

    public static class Builder extends FlexibleDividerDecoration.BaseBuilder {

        private MarginProvider marginProvider = new MarginProvider() {
            @Override
            public int getTopMargin(int position, RecyclerView parent) {
                return 0;
            }

            @Override
            public int getBottomMargin(int position, RecyclerView parent) {
                return 0;
            }
        };

        public Builder(Context context) {
            super(context);
        }

        public VerticalDividerItemDecoration build() {
            checkParams();
            return new VerticalDividerItemDecoration(this);
        }
    }
}
