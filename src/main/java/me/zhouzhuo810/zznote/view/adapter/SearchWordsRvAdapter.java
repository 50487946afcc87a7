/*
 * Binds each saved search word to a row that shows its title, colored for day or night mode, and a
 * drag handle that is hidden when the fast-word-sort preference is off and passes its touches to
 * the shared item touch listener.
 */
package me.zhouzhuo810.zznote.view.adapter;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.qmuiteam.qmui.R;

import java.util.List;

import me.zhouzhuo810.zznote.entity.NoteSearchWord;
import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;

/**
 * Adapter for saved search words. The drag handle is shown only when fast-word sorting is on.
 */
public class SearchWordsRvAdapter extends RvBaseAdapter<NoteSearchWord> {

    private boolean fastWordSort;

    public SearchWordsRvAdapter(Context context, List<NoteSearchWord> data) {
        super(context, data);
        // Defaults to true, so the handle is shown until the preference is turned off.
        fastWordSort = PreferenceUtils.getBoolean("sp_key_of_is_enable_fast_word_sort", true);
    }

    /**
     * Call after the preference changes; every row is rebound to show or hide the handle.
     */
    public void reloadFastWordSort() {
        fastWordSort = PreferenceUtils.getBoolean("sp_key_of_is_enable_fast_word_sort", true);
        notifyDataSetChanged();
    }

    @Override
    protected int getLayoutId(int i) {
        return 2131493408;
    }

    @Override
    protected void bindItem(final ZzViewHolder holder, NoteSearchWord noteTag, final int position) {
        holder.setText(2131298196, noteTag.getTitle())
                .setTextColorRes(2131298196, nightMode ? 2131099798 : 2131099812)
                .setGone(2131296815, !fastWordSort);
        // Every touch event on the handle is forwarded with the position captured at bind time,
        // and returning true consumes the event, so the handle does not also trigger other touch
        // handling.
        holder.setOnTouchListener(2131296815, new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (itemTouchListener != null) {
                    itemTouchListener.onItemTouch(holder, position);
                }
                return true;
            }
        });

        // The handle's tint uses one gray in night mode and another in day mode.
        DrawableUtils.setImageTint((ImageView) holder.getView(2131296815), nightMode ? context.getResources().getColor(R.color.qmui_config_color_gray_6) : context.getResources().getColor(R.color.qmui_config_color_gray_7));
    }

}
