/*
 * Binds the quick insert words, showing each word's title or its content when the title is
 * missing. Text and handle use the custom tool colours. Whether the drag handles show comes from a
 * cached preference, read in the constructor and again in updateSortEnabled. Touching a handle
 * reports the holder and its current position to the base adapter's itemTouchListener, which can
 * start a drag.
 */
package me.zhouzhuo810.zznote.view.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.entity.NoteFastWord;
import me.zhouzhuo810.zznote.utils.FontThemeUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;

/**
 * The fast words row above the keyboard. Each word shows its title (its content when it has no
 * title); while fast word sorting is on, a handle beside it starts a drag when touched.
 */
public class FastWordsRvAdapter extends RvBaseAdapter<NoteFastWord> {

    /**
     * Cached so binding does not read preferences for every row. Both reads pass true as the
     * fallback.
     */
    private boolean sortEnabled;

    public FastWordsRvAdapter(Context context, List<NoteFastWord> data) {
        super(context, data);
        sortEnabled = PreferenceUtils.getBoolean2("sp_key_of_is_enable_fast_word_sort", true);
    }

    /**
     * Re-reads the sort setting after it was switched and shows or hides the handles.
     */
    public void updateSortEnabled() {
        sortEnabled = PreferenceUtils.getBoolean2("sp_key_of_is_enable_fast_word_sort", true);
        // notifyDataSetChanged rebinds every row, so each handle's visibility follows the new
        // value.
        notifyDataSetChanged();
    }

    @Override
    protected int getLayoutId(int res) {
        return R.layout.item_fast_word;
    }

    @Override
    protected void bindItem(final ZzViewHolder holder, NoteFastWord word, final int pos) {
        String title = word.getTitle();
        // TextUtils.isEmpty treats both null and an empty title as missing, so such a word shows
        // its content instead.
        holder.setText(R.id.tv_fast_word, TextUtils.isEmpty(title) ? word.getContent() : title);
        holder.setTextColor(R.id.tv_fast_word, FontThemeUtils.getCustomToolTextColor());
        holder.setTintColor(R.id.iv_fast_word_drag, FontThemeUtils.getCustomToolIconColor());
        // sortEnabled only changes visibility; the touch listener below is attached either way.
        holder.setVisible(R.id.iv_fast_word_drag, sortEnabled);
        holder.setOnTouchListener(R.id.iv_fast_word_drag, new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN && itemTouchListener != null) {
                    // The position is read at touch time rather than taken from pos, because
                    // dragging moves rows and pos would then be stale. It can be
                    // RecyclerView.NO_POSITION while the row is being removed.
                    itemTouchListener.onItemTouch(holder, holder.getBindingAdapterPosition());
                    return true;
                }
                return false;
            }
        });
    }
}
