package me.zhouzhuo810.zznote.view.adapter;

import android.content.Context;

import java.util.List;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.MindMapFunctionEntity;

/**
 * The mind map editor's function buttons, in the order the user sorted them, switching text and
 * row background resources with night mode.
 */
public class MindMapFunctionSortRvAdapter extends RvBaseAdapter<MindMapFunctionEntity> {

    public MindMapFunctionSortRvAdapter(Context context, List<MindMapFunctionEntity> data) {
        super(context, data);
    }

    @Override
    protected int getLayoutId(int res) {
        return R.layout.item_table_function_sort;
    }

    @Override
    protected void bindItem(ZzViewHolder holder, MindMapFunctionEntity bean, int pos) {
        holder.setText(R.id.tv_function_name, bean.getName());
        if (nightMode) {
            holder.setTextColorRes(R.id.tv_function_name, 2131099837);
            holder.itemView.setBackgroundResource(2131099811);
        } else {
            holder.setTextColorRes(R.id.tv_function_name, 2131099836);
            holder.itemView.setBackgroundResource(2131099810);
        }
    }
}
