/*
 * Subclasses supply the row layout and bind a folder node, while the protected helpers look a view
 * up by id in the row's holder and size it, so every subclass applies the list settings the same
 * way.
 */
package app.calvaria.item;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chad.library.adapter.base.provider.BaseNodeProvider;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import me.zhouzhuo810.zznote.utils.UiUtils;

/**
 * Base of the folder tree rows: a node provider that names its row layout and view type and binds
 * a folder node to the row, with helpers that size a row's views from the list settings.
 */
public abstract class BaseDirItem extends BaseNodeProvider {

    /**
     * Text size in dp, scaled like the rest of the app.
     */
    protected void setTextSize(BaseViewHolder holder, int id, int sizeDp) {
        // The view under id must be a TextView, here and in the two helpers below, or the cast
        // throws ClassCastException.
        UiUtils.setTextSizeDp(sizeDp, (TextView) holder.getView(id));
    }

    /**
     * Gives a text (the count badge) a square minimum size of sizeDp, so a short number still
     * sits in a round badge that grows with the text size.
     */
    protected void setTextSizeDpi(BaseViewHolder holder, int id, int sizeDp) {
        UiUtils.setMinWidthAndHeight(sizeDp, (TextView) holder.getView(id));
    }

    /**
     * Minimum row line height in dp.
     */
    protected void setMinHeight(BaseViewHolder holder, int id, int heightDp) {
        UiUtils.setMinHeight(heightDp, (TextView) holder.getView(id));
    }

    /**
     * Width and height in pixels; the layout is only redone when the size changed.
     */
    protected void setViewSize(BaseViewHolder holder, int id, int widthPx, int heightPx) {
        // The view must already have layout params; asking for 48 by 48 twice sets them once, and
        // the second call changes nothing and triggers no relayout.
        View view = holder.getView(id);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params.width != widthPx || params.height != heightPx) {
            params.width = widthPx;
            params.height = heightPx;
            view.setLayoutParams(params);
        }
    }
}
