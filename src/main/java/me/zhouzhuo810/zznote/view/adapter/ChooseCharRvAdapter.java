/*
 * Shows a list of character entries, one name per row, with its background and text colour picked
 * by nightMode.
 */
package me.zhouzhuo810.zznote.view.adapter;

import android.content.Context;

import me.zhouzhuo810.zznote.R;

import java.util.List;

import me.zhouzhuo810.zznote.common.bean.ChooseCharEntity;

public class ChooseCharRvAdapter extends RvBaseAdapter<ChooseCharEntity> {

    public ChooseCharRvAdapter(Context context, List<ChooseCharEntity> data) {
        super(context, data);
    }

    @Override
    protected int getLayoutId(int viewType) {
        return 2131493404;
    }

    @Override
    protected void bindItem(ZzViewHolder holder, ChooseCharEntity item, int position) {
        // Background and colour are set on every bind, so recycled rows follow the current theme.
        holder.setText(R.id.tv_name, item.getName())
                .setBackgroundRes(R.id.tv_name, nightMode?2131230910:2131230909)
                .setTextColorRes(R.id.tv_name, nightMode?2131099837:2131099836);
    }
}
