/*
 * Lists sort styles as single-choice rows and reports the one marked chosen, with row colors
 * following the inherited nightMode flag.
 */
package me.zhouzhuo810.zznote.view.adapter;

import android.content.Context;

import java.util.List;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.ChooseSortStyle;

public class ChooseSortStyleRvAdapter extends RvBaseAdapter<ChooseSortStyle> {

    public ChooseSortStyleRvAdapter(Context context, List<ChooseSortStyle> datas) {
        super(context, datas);
    }

    /**
     * Returns the first style whose chosen flag is set, or null if the list is null or nothing is
     * chosen.
     */
    public ChooseSortStyle getChoosedStyle() {
        if (data != null) {
            for (ChooseSortStyle style : data) {
                if (style.isChoosed()) {
                    return style;
                }
            }
        }
        return null;
    }

    @Override
    protected int getLayoutId(int position) {
        return R.layout.rv_item_choose_sort_style;
    }

    @Override
    protected void bindItem(ZzViewHolder holder, ChooseSortStyle style, int position) {
        // The style id is written as text into tv_pk, and one view, given by its raw resource id,
        // is hidden in every row. Divider and name colors switch between day and night resources.
        holder.setText(R.id.tv_pk, "" + style.getId())
                .setText(R.id.tv_name, style.getName())
                .setGone(2131296815, true)
                .setTextColorRes(R.id.tv_name, nightMode ? R.color.colorWhite50 : R.color.colorBlack50)
                .setBackgroundRes(R.id.v_divider, nightMode ? R.color.colorWhite10 : R.color.colorBlack5)
                .setChecked(R.id.iv_choosed, style.isChoosed());
    }

}
