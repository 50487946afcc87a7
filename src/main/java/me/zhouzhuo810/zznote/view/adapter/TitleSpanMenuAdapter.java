/*
 * Shows each NoteTitleEntity's title in a single text view; getLayoutId returns one fixed value
 * for every res argument, so all rows are built from it.
 */
package me.zhouzhuo810.zznote.view.adapter;

import android.content.Context;

import me.zhouzhuo810.zznote.R;

import java.util.List;

import me.zhouzhuo810.zznote.common.bean.NoteTitleEntity;

public class TitleSpanMenuAdapter extends RvBaseAdapter<NoteTitleEntity> {

    public TitleSpanMenuAdapter(Context context, List<NoteTitleEntity> data) {
        super(context, data);
    }

    @Override
    protected int getLayoutId(int res) {
        return 2131493417;
    }

    @Override
    protected void bindItem(ZzViewHolder holder, NoteTitleEntity bean, int pos) {
        holder.setText(R.id.tv_msg, bean.getTitle());
    }
}
