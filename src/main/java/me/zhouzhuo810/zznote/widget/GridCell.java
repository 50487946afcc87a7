/*
 * Holds one grid cell's bounds, the view drawn for it and its pattern number. LockListener
 * hit-tests touches against the bounds and draws its line through the cell centres.
 */
package me.zhouzhuo810.zznote.widget;

import android.widget.ImageView;

/**
 * One cell of the pattern lock grid: its bounds in the grid, the image that shows it and its
 * number (1 to 9) in the pattern code.
 */
public class GridCell {

    /**
     * The bounds must be in the same coordinates as the touch events passed to contains.
     */
    private final int left;
    private final int right;
    private final int top;
    private final int bottom;
    private final ImageView view;
    /**
     * The number is appended as-is to the pattern code.
     */
    private final int index;
    private final int centerX;
    private final int centerY;

    public GridCell(int left, int right, int top, int bottom, ImageView view, int index) {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
        this.view = view;
        this.index = index;
        // Integer division rounds down, so left 0 and right 101 give centre 50.
        this.centerX = (left + right) / 2;
        this.centerY = (top + bottom) / 2;
    }

    public boolean contains(float x, float y) {
        // Bounds are half-open, so a point on an edge shared by two cells belongs to only one of
        // them.
        return x >= left && x < right && y >= top && y < bottom;
    }

    public int getIndex() {
        return index;
    }

    public int getCenterX() {
        return centerX;
    }

    public int getCenterY() {
        return centerY;
    }

    /**
     * A touched cell is drawn filled through its drawable's selected state.
     */
    public void setTouched(boolean touched) {
        view.setSelected(touched);
    }
}
