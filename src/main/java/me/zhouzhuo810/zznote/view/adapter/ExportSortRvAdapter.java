/*
 * Binds each chosen note's content, preview and creation time to a row, and wires the row's drag
 * handle to the caller's drag starter. Text colour follows the base adapter's nightMode flag. The
 * listener is read only when the handle is touched, so setDragStartListener may be called after
 * rows are bound.
 */
package me.zhouzhuo810.zznote.view.adapter;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.ExportSortEntity;

/**
 * The notes chosen for a combined export, in export order. Touching a row's handle hands the row
 * to the listener, which starts dragging it.
 */
public class ExportSortRvAdapter extends RvBaseAdapter<ExportSortEntity> {

    /**
     * Null until set; while it is null, touching the handle starts nothing.
     */
    private OnDragStartListener dragStartListener;

    public ExportSortRvAdapter(Context context, List<ExportSortEntity> data) {
        super(context, data);
    }

    public void setDragStartListener(OnDragStartListener dragStartListener) {
        this.dragStartListener = dragStartListener;
    }

    @Override
    protected int getLayoutId(int res) {
        return R.layout.item_export_sort;
    }

    @Override
    protected void bindItem(final ZzViewHolder holder, ExportSortEntity entity, int pos) {
        holder.setText(R.id.tv_export_content, entity.getContent());
        holder.setText(R.id.tv_export_preview, entity.getPreViewContent());
        holder.setText(R.id.tv_export_time, entity.getCreateTime());
        // All three texts share one colour pair, chosen by nightMode on every bind.
        holder.setTextColorRes(R.id.tv_export_content, nightMode ? 2131099837 : 2131099836);
        holder.setTextColorRes(R.id.tv_export_preview, nightMode ? 2131099837 : 2131099836);
        holder.setTextColorRes(R.id.tv_export_time, nightMode ? 2131099837 : 2131099836);
        // A new listener is set on each bind. It captures this holder, which is what the drag
        // starter receives.
        holder.setOnTouchListener(R.id.iv_export_drag, new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the first finger down starts a drag. Returning true takes the gesture away
                // from the row; returning false, on later events or when no listener is set, lets
                // the touch go on as usual.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN && dragStartListener != null) {
                    dragStartListener.onDragStart(holder);
                    return true;
                }
                return false;
            }
        });
    }

    public interface OnDragStartListener {
        void onDragStart(ViewHolder viewHolder);
    }
}
