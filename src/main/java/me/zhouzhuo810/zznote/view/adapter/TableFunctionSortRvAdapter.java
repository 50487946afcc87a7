/*
 * Lists table functions by name and switches the name's text colour and the row background between
 * two pairs of resource values depending on nightMode.
 */
package me.zhouzhuo810.zznote.view.adapter;

import android.content.Context;

import java.util.List;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.TableFunctionEntity;

public class TableFunctionSortRvAdapter extends RvBaseAdapter<TableFunctionEntity> {

    public TableFunctionSortRvAdapter(Context context, List<TableFunctionEntity> data) {
        super(context, data);
    }

    @Override
    protected int getLayoutId(int res) {
        return 2131493420;
    }

    @Override
    protected void bindItem(ZzViewHolder holder, TableFunctionEntity bean, int pos) {
        holder.setText(R.id.tv_function_name, bean.getName());
        // Both branches set both the text colour and the background, so a row rebound after a mode
        // change picks up the other pair.
        if (nightMode) {
            holder.setTextColorRes(R.id.tv_function_name, 2131099837);
            holder.itemView.setBackgroundResource(2131099811);
        } else {
            holder.setTextColorRes(R.id.tv_function_name, 2131099836);
            holder.itemView.setBackgroundResource(2131099810);
        }
    }
}
