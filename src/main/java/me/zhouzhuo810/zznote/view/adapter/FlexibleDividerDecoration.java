/*
 * Keeps space after each item or grid row and paints a divider into it, leaving the final group
 * bare. getItemOffsets asks the subclass to size the gap through setItemOffsets, and onDraw asks
 * it for the rectangle through getDividerBound. Both receive the group index: the item position in
 * a list, the group number in a grid. In a grid only the first item of each group draws, so a row
 * gets one divider however many spans it has. Subclasses come from a BaseBuilder, whose
 * checkParams refuses a setup with neither a size provider nor a theme divider.
 */
package me.zhouzhuo810.zznote.view.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Item decoration that draws a divider after each item (after each row or column of a grid),
 * sized per position by a size provider. The divider is the theme's list divider drawable; no
 * divider follows the last group.
 */
public abstract class FlexibleDividerDecoration extends RecyclerView.ItemDecoration {

    protected enum DividerType {
        DRAWABLE, PAINT, COLOR
    }

    /**
     * The single theme attribute read for the divider; index 0 in getListDivider refers to it.
     */
    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    protected DividerType dividerType = DividerType.DRAWABLE;
    protected DrawableProvider drawableProvider;
    /**
     * Copied from the builder. checkParams allows it to be null only when the theme supplies a
     * divider.
     */
    protected DividerSizeProvider sizeProvider;
    /**
     * Whether the divider is drawn over the end of the item instead of in space kept beside it.
     */
    protected boolean positionInsideItem = false;

    protected FlexibleDividerDecoration(BaseBuilder builder) {
        // The drawable is read once here, and the provider returns that same object for every
        // group. All dividers therefore share one instance, whose bounds are reset before each
        // draw.
        final Drawable divider = getListDivider(builder.context);
        drawableProvider = new DrawableProvider() {
            @Override
            public Drawable getDrawable(int position, RecyclerView parent) {
                return divider;
            }
        };
        sizeProvider = builder.sizeProvider;
    }

    private static Drawable getListDivider(Context context) {
        TypedArray a = context.obtainStyledAttributes(ATTRS);
        Drawable divider = a.getDrawable(0);
        // recycle gives the TypedArray back to the system; the drawable taken from it stays usable
        // afterwards.
        a.recycle();
        return divider;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Without an adapter there are no positions to map, so nothing is drawn.
        RecyclerView.Adapter adapter = parent.getAdapter();
        if (adapter == null) {
            return;
        }
        int itemCount = adapter.getItemCount();
        // Computed once per pass, since in a grid it scans backwards from the last item.
        int lastDividerOffset = getLastDividerOffset(parent);
        // Starts below every real position, so the ordering test never skips the first child.
        int lastChildPosition = -1;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int childPosition = parent.getChildAdapterPosition(child);
            // Grid children after the first of their group are covered by its divider.
            if (childPosition < lastChildPosition || childPosition == RecyclerView.NO_POSITION) {
                continue;
            }
            lastChildPosition = childPosition;
            // Example, a list of 5 items: lastDividerOffset is 1, so positions 0 to 3 draw and
            // position 4 does not. A grid child whose span index is above 0 is skipped as well,
            // leaving its row's first item to draw.
            if (childPosition >= itemCount - lastDividerOffset || wasDividerAlreadyDrawn(childPosition, parent)) {
                continue;
            }
            // Bounds and drawable are asked for by group index, not by adapter position, so every
            // child of a grid row maps to the same divider.
            int groupIndex = getGroupIndex(childPosition, parent);
            Rect bounds = getDividerBound(groupIndex, parent, child);
            Drawable drawable = drawableProvider.getDrawable(groupIndex, parent);
            // A theme without a list divider gives null here; the space from getItemOffsets is
            // then left empty.
            if (drawable != null) {
                drawable.setBounds(bounds);
                drawable.draw(c);
            }
        }
    }

    @Override
    public void getItemOffsets(Rect rect, View v, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(v);
        RecyclerView.Adapter adapter = parent.getAdapter();
        // Views being removed report NO_POSITION and get no extra space.
        if (adapter == null || position == RecyclerView.NO_POSITION) {
            return;
        }
        // Items of the final group keep an unchanged rectangle, matching onDraw, which draws
        // nothing for them.
        if (position >= adapter.getItemCount() - getLastDividerOffset(parent)) {
            return;
        }
        setItemOffsets(rect, getGroupIndex(position, parent), parent);
    }

    protected boolean isReverseLayout(RecyclerView parent) {
        // GridLayoutManager extends LinearLayoutManager, so grids report their reverse flag here
        // too. Any other manager counts as not reversed.
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) layoutManager).getReverseLayout();
        }
        return false;
    }

    /**
     * How many items at the end get no divider: the last group.
     */
    private int getLastDividerOffset(RecyclerView parent) {
        // Example: a grid of 3 spans with 8 single-span items. Item 7 has span index 1 and item 6
        // has span index 0, so the method returns 8 - 6 = 2, and both items of the last row go
        // without a divider.
        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
            GridLayoutManager.SpanSizeLookup spanSizeLookup = layoutManager.getSpanSizeLookup();
            int spanCount = layoutManager.getSpanCount();
            int itemCount = parent.getAdapter().getItemCount();
            for (int i = itemCount - 1; i >= 0; i--) {
                if (spanSizeLookup.getSpanIndex(i, spanCount) == 0) {
                    return itemCount - i;
                }
            }
        }
        // Lists fall back to leaving out only the last item. So does a grid where the scan finds
        // no span index 0, as with an empty adapter.
        return 1;
    }

    private boolean wasDividerAlreadyDrawn(int position, RecyclerView parent) {
        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
            // True for any grid item that does not start its group; the group's first item draws
            // the divider for it.
            return layoutManager.getSpanSizeLookup().getSpanIndex(position, layoutManager.getSpanCount()) > 0;
        }
        return false;
    }

    /**
     * The row (or column) of a grid item, the position itself otherwise.
     */
    private int getGroupIndex(int position, RecyclerView parent) {
        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
            // With single-span items in 3 columns, positions 0 to 2 give group 0 and positions 3
            // to 5 give group 1.
            return layoutManager.getSpanSizeLookup().getSpanGroupIndex(position, layoutManager.getSpanCount());
        }
        return position;
    }

    /**
     * Returns the rectangle, in the parent's coordinates, where the divider after the given group
     * is painted next to child.
     */
    protected abstract Rect getDividerBound(int position, RecyclerView parent, View child);

    /**
     * Fills outRect with the space kept after the given group. It is called only for items outside
     * the last group.
     */
    protected abstract void setItemOffsets(Rect outRect, int position, RecyclerView parent);

    public interface DrawableProvider {
        Drawable getDrawable(int position, RecyclerView parent);
    }

    public interface DividerSizeProvider {
        int getDividerSize(int position, RecyclerView parent);
    }

    public abstract static class BaseBuilder {

        /**
         * The decoration's constructor and checkParams look up the theme divider with this
         * context, so it needs the app's theme.
         */
        private final Context context;
        private DividerSizeProvider sizeProvider;

        public BaseBuilder(Context context) {
            this.context = context;
        }

        /**
         * Returns the builder so calls can be chained before build.
         */
        public BaseBuilder sizeProvider(DividerSizeProvider provider) {
            this.sizeProvider = provider;
            return this;
        }

        public abstract FlexibleDividerDecoration build();

        /**
         * Without a size provider the divider drawable's own width is the size, so the theme must
         * give one.
         */
        protected void checkParams() {
            // getListDivider reads the theme again here, separately from the read in the
            // decoration's constructor.
            if (sizeProvider == null && getListDivider(context) == null) {
                throw new IllegalArgumentException("Neither a size provider nor a list divider drawable");
            }
        }
    }
}
