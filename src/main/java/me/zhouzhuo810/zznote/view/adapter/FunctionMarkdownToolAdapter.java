package me.zhouzhuo810.zznote.view.adapter;

import android.content.Context;
import android.widget.ImageView;

import java.util.List;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.FunctionMarkdownEntity;
import me.zhouzhuo810.zznote.utils.FontThemeUtils;

/**
 * Buttons of the Markdown editor's tool bar: each function's icon in the tool icon colour, with
 * its name below when the function's label is switched on.
 */
public class FunctionMarkdownToolAdapter extends RvBaseAdapter<FunctionMarkdownEntity> {

    public FunctionMarkdownToolAdapter(Context context, List<FunctionMarkdownEntity> data) {
        super(context, data);
    }

    @Override
    protected int getLayoutId(int res) {
        return R.layout.item_function_tool;
    }

    @Override
    protected void bindItem(ZzViewHolder holder, FunctionMarkdownEntity function, int pos) {
        ImageView icon = holder.getView(R.id.iv_tool_icon);
        icon.setImageResource(function.getDrawableId());
        holder.setTintColor(R.id.iv_tool_icon, FontThemeUtils.getCustomToolIconColor());
        holder.setText(R.id.tv_tool_name, function.getName());
        holder.setTextColor(R.id.tv_tool_name, FontThemeUtils.getCustomToolTextColor());
        holder.setVisible(R.id.tv_tool_name, function.getEnableText() == 1);
    }
}
