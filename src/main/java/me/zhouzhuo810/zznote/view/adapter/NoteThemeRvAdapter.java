/*
 * Lists NoteTheme entries on top of BaseQuickAdapter, showing each theme's name, its optional note
 * and a tv_set button tinted with the current theme colour. The night-mode flag is read once in
 * the constructor and cached. convert uses that flag to pick dark or light text and card colours,
 * and reloadNightMode reads it again and redraws every row. Taps on tv_set are registered as child
 * clicks, so the owner handles them through the adapter's child-click listener.
 */
package me.zhouzhuo810.zznote.view.adapter;

import android.graphics.Color;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import me.zhouzhuo810.magpiex.utils.MagpieStrings;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.entity.NoteTheme;
import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.FontThemeUtils;
import me.zhouzhuo810.zznote.utils.ResourceUtils;

public class NoteThemeRvAdapter extends BaseQuickAdapter<NoteTheme, BaseViewHolder> {

    private boolean nightMode;

    public NoteThemeRvAdapter() {
        super(R.layout.item_note_theme);
        nightMode = FontThemeUtils.isNightMode();
        addChildClickViewIds(getChildClickIds());
    }

    public int[] getChildClickIds() {
        return new int[]{R.id.tv_set};
    }

    @Override
    protected void convert(final BaseViewHolder holder, final NoteTheme model) {
        holder.setText(R.id.tv_name, model.getName())
                .setText(R.id.tv_content_num, model.getNote())
                .setGone(R.id.tv_content_num, MagpieStrings.isEmpty(model.getNote()));

        TextView tvSet = (TextView) holder.getView(R.id.tv_set);
        if (tvSet != null) {
            int color = DrawableUtils.getThemeColor();
            tvSet.setBackground(DrawableUtils.createEnabledStateDrawable(getContext(), R.drawable.sel_bg_radius15_bright,
                    R.drawable.sel_bg_radius15_dark, color));
            // When the theme colour is pure white, the label text is set to black. Any other
            // colour keeps the layout's text colour.
            if (color == Color.WHITE) {
                tvSet.setTextColor(ResourceUtils.getResourceInt(R.color.colorBlack));
            }
        }

        CardView cardView = (CardView) holder.getView(R.id.cv_content);
        if (nightMode) {
            holder.setTextColorRes(R.id.tv_name, R.color.black_secondary_text)
                    .setTextColorRes(R.id.tv_content_num, R.color.black_disabled_text);
            if (cardView != null) {
                cardView.setCardBackgroundColor(getContext().getResources().getColor(R.color.black_item_bg));
            }
        } else {
            holder.setTextColorRes(R.id.tv_name, R.color.white_secondary_text)
                    .setTextColorRes(R.id.tv_content_num, R.color.white_disabled_text);
            if (cardView != null) {
                cardView.setCardBackgroundColor(getContext().getResources().getColor(R.color.white_item_bg));
            }
        }
    }

    /**
     * Call this after night mode changes, because the cached flag is not updated anywhere else.
     * notifyDataSetChanged then rebinds the visible rows with the new colours.
     */
    public void reloadNightMode() {
        nightMode = FontThemeUtils.isNightMode();
        notifyDataSetChanged();
    }
}
