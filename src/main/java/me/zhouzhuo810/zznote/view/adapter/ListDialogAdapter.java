package me.zhouzhuo810.zznote.view.adapter;

import android.content.Context;

import java.util.List;

import me.zhouzhuo810.zznote.R;

/**
 * The choices of a list dialog, in the day or night text colour.
 */
public class ListDialogAdapter extends RvBaseAdapter<CharSequence> {

    public ListDialogAdapter(Context context, List<CharSequence> data) {
        super(context, data);
    }

    @Override
    protected int getLayoutId(int res) {
        return R.layout.item_list_dialog;
    }

    @Override
    protected void bindItem(ZzViewHolder holder, CharSequence item, int pos) {
        holder.setText(R.id.tv_list_dialog_item, item);
        holder.setTextColorRes(R.id.tv_list_dialog_item, nightMode ? 2131099837 : 2131099836);
    }
}
