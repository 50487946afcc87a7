package me.zhouzhuo810.zznote.view.adapter;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.RvQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import com.chad.library.adapter.base.listener.OnItemDragListener;

import java.util.Collections;
import java.util.List;

/**
 * Adds drag-to-reorder and swipe-to-remove to the quick adapter. Positions handed to listeners are
 * data indexes, which means header rows are subtracted from them.
 */
public abstract class BaseItemDraggableAdapter<T, K extends BaseViewHolder>
        extends RvQuickAdapter<T, K> {

    protected int dragViewId = 0;
    protected OnItemDragListener itemDragListener;

    protected ItemTouchHelper itemTouchHelper;
    /**
     * 是否可以拖拽，默认禁止
     */
    protected boolean dragEnabled = false;
    /**
     * 是否可以用滑动删除
     */
    protected boolean swipeEnabled = false;
    /**
     * 是否长按拖拽
     */
    protected boolean dragOnLongPress = true;
    protected View.OnTouchListener dragTouchListener;
    protected View.OnLongClickListener longClickListener;

    public BaseItemDraggableAdapter(int layoutResId, List<T> data) {
        super(layoutResId, data);
    }

    @Override
    public void onBindViewHolder(K holder, int position) {
        super.onBindViewHolder(holder, position);
        // Drag listeners are attached only to real item rows, never to the four special view
        // types.
        int viewType = holder.getItemViewType();
        // header, footer, empty and load-more views are not draggable
        if (itemTouchHelper != null && dragEnabled && viewType != 268436002 && viewType != 268435729
                && viewType != 268436821 && viewType != 268436275) {
            // With no drag view id the whole row starts the drag on long press, whatever
            // dragOnLongPress says.
            if (dragViewId != 0) {
                View dragView = holder.getView(dragViewId);
                if (dragView != null) {
                    // The listeners read the holder back from this tag, so the tag must be set
                    // before any touch reaches the view.
                    dragView.setTag(2131296262, holder);
                    if (dragOnLongPress) {
                        dragView.setOnLongClickListener(longClickListener);
                    } else {
                        dragView.setOnTouchListener(dragTouchListener);
                    }
                }
            } else {
                holder.itemView.setTag(2131296262, holder);
                holder.itemView.setOnLongClickListener(longClickListener);
            }
        }
    }

    /**
     * @param itemTouchHelper ItemTouchHelper
     * @param dragViewId      The view id which can trigger drag event.
     * @param dragOnLongPress The switch to control the drag view, enabled: long press to drag item,
     *                        disabled: touch the setDragViewId attached view to drag item.
     */
    public void enableDragItem(ItemTouchHelper itemTouchHelper, int dragViewId, boolean dragOnLongPress) {
        // dragOnLongPress must be set after the fields it reads, because setDragOnLongPress builds
        // the listeners at that moment.
        dragEnabled = true;
        this.itemTouchHelper = itemTouchHelper;
        setDragViewId(dragViewId);
        setDragOnLongPress(dragOnLongPress);
    }

    private boolean isPositionValid(int position) {
        return position >= 0 && position < s().size();
    }

    public void onItemDragMoving(RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        int from = getViewPosition(source);
        int to = getViewPosition(target);
        // Positions out of the valid range are not swapped
        if (isPositionValid(from) && isPositionValid(to)) {
            // Adjacent swaps shift every item between the two ends by one place, which matches a
            // remove-and-insert. For example, from 1 to 3 turns [a,b,c,d] into [a,c,d,b].
            if (from < to) {
                for (int i = from; i < to; i++) {
                    Collections.swap(s(), i, i + 1);
                }
            } else {
                for (int i = from; i > to; i--) {
                    Collections.swap(s(), i, i - 1);
                }
            }
            // Adapter positions are used here, not data indexes, so any header offset is kept.
            notifyItemMoved(source.getBindingAdapterPosition(), target.getBindingAdapterPosition());
        }
        if (itemDragListener != null && dragEnabled) {
            itemDragListener.onItemDragMoving(source, from, target, to);
        }
    }

    /**
     * @param viewHolder RecyclerView.ViewHolder
     */
    public void onItemDragStart(RecyclerView.ViewHolder viewHolder) {
        if (null != itemDragListener && dragEnabled) {
            itemDragListener.onItemDragStart(viewHolder, getViewPosition(viewHolder));
        }
    }

    /**
     * @param viewHolder RecyclerView.ViewHolder
     */
    public void onItemDragEnd(RecyclerView.ViewHolder viewHolder) {
        if (null != itemDragListener && dragEnabled) {
            itemDragListener.onItemDragEnd(viewHolder, getViewPosition(viewHolder));
        }
    }

    /**
     * get RecyclerView item position
     *
     * @param viewHolder ViewHolder
     * @return position   item position
     */
    public int getViewPosition(RecyclerView.ViewHolder viewHolder) {
        // Header rows come first in adapter order. With one header, adapter position 3 is data
        // index 2.
        return viewHolder.getBindingAdapterPosition() - x();
    }

    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    public void onItemSwipeStart(RecyclerView.ViewHolder viewHolder) {
    }

    /**
     * Removes from the data first and then notifies at the adapter position; a stale or invalid
     * position is ignored.
     */
    public void onItemSwiped(RecyclerView.ViewHolder viewHolder) {
        int pos = getViewPosition(viewHolder);
        if (!isPositionValid(pos)) {
            return;
        }
        s().remove(pos);
        notifyItemRemoved(viewHolder.getBindingAdapterPosition());
    }

    public void clearSwipeView(RecyclerView.ViewHolder viewHolder) {
    }

    public void onItemSwiping(Canvas canvas, RecyclerView.ViewHolder viewHolder, float dX, float dY, boolean isCurrentlyActive) {
    }


    public void setItemDragListener(OnItemDragListener listener) {
        this.itemDragListener = listener;
    }

    /**
     * @param longPress true->longPress can trigger item dragging;
     *                  false->the view of {@link BaseItemDraggableAdapter#setDragViewId(int)} can trigger item dragging.
     *                  default true
     */
    public void setDragOnLongPress(boolean longPress) {
        // Only one of the two listeners stays non-null, so onBindViewHolder attaches the one that
        // matches this mode.
        this.dragOnLongPress = longPress;
        if (dragOnLongPress) {
            dragTouchListener = null;
            longClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (itemTouchHelper != null && dragEnabled) {
                        itemTouchHelper.startDrag((RecyclerView.ViewHolder) v.getTag(2131296262));
                    }
                    // The long press is consumed even when dragging is off, so no item click
                    // follows it.
                    return true;
                }
            };
        } else {
            dragTouchListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (MotionEventCompat.getActionMasked(event) ==
                            MotionEvent.ACTION_DOWN && !dragOnLongPress) {
                        if (itemTouchHelper != null && dragEnabled) {
                            itemTouchHelper.startDrag((RecyclerView.ViewHolder) v.getTag(2131296262));
                        }
                        // Only ACTION_DOWN is consumed, and it starts the drag at once; later
                        // events fall through.
                        return true;
                    }
                    return false;
                }
            };
            longClickListener = null;
        }
    }

    /**
     * The view id which can trigger drag event.
     *
     * @param dragViewId View id
     */
    public void setDragViewId(int dragViewId) {
        this.dragViewId = dragViewId;
    }
}
