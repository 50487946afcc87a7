/*
 * Lays out nine image cells in a 3×3 grid sized from the smaller screen dimension and pairs the
 * grid with a LockListener that receives the cell list. The constructor works out cell size and
 * gap, builds the cells and their bounds in initCells, then creates the listener. setParentView
 * adds the listener and then this grid to a parent at the same size, so the grid is drawn over the
 * listener. onLayout repeats the position formula from initCells, so the two must change together.
 */
package me.zhouzhuo810.zznote.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import me.zhouzhuo810.zznote.utils.MediaUtils;

public class LockController extends ViewGroup {
    private Context context;
    private List cells;
    private int cellSize;
    private int cellGap;
    private LockListener selector;

    public LockController(Context context, boolean usePassword, String pass, LockListener.Callback action) {
        super(context);
        // With a smaller screen side of 1080, each cell is 180 and each gap 108; both must be set
        // before initCells runs.
        int screenSize = Math.min(MediaUtils.getRealScreenWidth(context), MediaUtils.getRealScreenHeight(context));
        this.cellSize = screenSize / 6;
        this.cellGap = cellSize * 3 / 5;
        this.cells = new ArrayList();
        this.context = context;
        this.initCells();
        this.selector = new LockListener(context, cells, usePassword, pass, action);
    }

    private void initCells() {
        for (int row = 0; row < 9; ++row) {
            ImageView view = new ImageView(context);
            view.setBackgroundResource(2131231054);
            addView(view, new ViewGroup.LayoutParams(cellSize, cellSize));
            invalidate();
            // The index is split into row and column: index 4 is row 1, column 1, at left 288 and
            // top 288 with the sizes above.
            int row1 = row / 3;
            int col = row % 3;
            int top = row1 * cellSize + row1 * cellGap;
            int left = col * cellSize + col * cellGap;
            int right = left + cellSize;
            int bottom = top + cellSize;
            // Cells are numbered 1 to 9 in row-major order, in the same order as the child views.
            GridCell cell = new GridCell(left, right, top, bottom, view, row + 1);
            cells.add(cell);
        }
    }

    public void setInterval(long interval) {
        selector.setInterval(interval);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int row = 0; row < getChildCount(); ++row) {
            int row1 = row / 3;
            int col = row % 3;
            View v = getChildAt(row);
            int left = col * cellSize + col * cellGap;
            int top = row1 * cellSize + row1 * cellGap;
            v.layout(left, top, left + cellSize, top + cellSize);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setParentView(ViewGroup parent) {
        // Three cells plus two gaps on each side, giving 180*3 + 108*2 = 756 for a 1080 screen.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(cellSize * 3 + cellGap * (3 - 1), cellSize * 3 + cellGap * (3 - 1));
        parent.addView(this.selector, params);
        parent.addView(this, params);
    }
}
