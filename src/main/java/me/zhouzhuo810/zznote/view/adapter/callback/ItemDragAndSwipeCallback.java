/*
 * Connects an ItemTouchHelper to a BaseItemDraggableAdapter: the helper reports gestures here, and
 * each is turned into the adapter's drag or swipe callbacks. The holder that started a drag or
 * swipe is remembered in draggingHolder or swipingHolder. Only that holder gets the matching end
 * callback in clearView and the swipe drawing in onChildDrawOver. Whether swiping is possible at
 * all is asked of the adapter each time.
 */
package me.zhouzhuo810.zznote.view.adapter.callback;

import android.graphics.Canvas;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import me.zhouzhuo810.zznote.view.adapter.BaseItemDraggableAdapter;

/**
 * ItemTouchHelper callback that hands drags and swipes to a BaseItemDraggableAdapter, which moves
 * its data and tells its listener. Drags are started by the adapter (long press or a handle), not
 * by the helper itself.
 */
public class ItemDragAndSwipeCallback extends ItemTouchHelper.Callback {

    private final BaseItemDraggableAdapter adapter;

    /**
     * Set when a drag or swipe is selected and cleared in clearView; null while no gesture of that
     * kind is active.
     */
    private RecyclerView.ViewHolder draggingHolder;
    private RecyclerView.ViewHolder swipingHolder;

    public ItemDragAndSwipeCallback(BaseItemDraggableAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // Returning false keeps the helper from starting drags on its own long press; drags begin
        // only through the helper's startDrag.
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        // Read each time the helper checks for a swipe, so switching swipe on or off in the
        // adapter takes effect without rebuilding the callback.
        return adapter.isSwipeEnabled();
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        int dragFlags;
        // Grids can move items sideways as well as up and down, while linear lists move only
        // vertically. Swipe directions are always given, but swipes start only while
        // isItemViewSwipeEnabled is true.
        if (layoutManager instanceof GridLayoutManager || layoutManager instanceof StaggeredGridLayoutManager) {
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        } else {
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        }
        int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The idle state arrives with a null holder and is ignored here; the end of a gesture is
        // handled in clearView instead.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
            draggingHolder = viewHolder;
            adapter.onItemDragStart(viewHolder);
        } else if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && viewHolder != null) {
            swipingHolder = viewHolder;
            adapter.onItemSwipeStart(viewHolder);
        }
        // The base class is called last, after the adapter has already been told of the start.
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The helper calls clearView for every holder it lets go, so only the recorded holder
        // triggers the adapter's end callbacks.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder == draggingHolder) {
            draggingHolder = null;
            adapter.onItemDragEnd(viewHolder);
        }
        if (viewHolder == swipingHolder) {
            swipingHolder = null;
            adapter.clearSwipeView(viewHolder);
        }
    }

    /**
     * Only rows of the same kind trade places.
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Returning false when view types differ stops the helper from calling onMoved, so rows of
        // different kinds never swap.
        return source.getItemViewType() == target.getItemViewType();
    }

    @Override
    public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder source, int fromPos,
                        RecyclerView.ViewHolder target, int toPos, int x, int y) {
        super.onMoved(recyclerView, source, fromPos, target, toPos, x, y);
        // The base implementation keeps the moved item in view; the adapter then moves its two
        // items.
        adapter.onItemDragMoving(source, target);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Called once a swipe passes the helper's threshold; the adapter decides what the swipe
        // does.
        adapter.onItemSwiped(viewHolder);
    }

    @Override
    public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDrawOver(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        // Only the recorded swiping holder gets custom drawing, and only in the swipe state, so
        // drags draw nothing extra.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && viewHolder == swipingHolder) {
            adapter.onItemSwiping(c, viewHolder, dX, dY, isCurrentlyActive);
        }
    }
}
