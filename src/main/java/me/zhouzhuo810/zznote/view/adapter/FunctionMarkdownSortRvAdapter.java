package me.zhouzhuo810.zznote.view.adapter;

import android.widget.CheckBox;
import android.widget.ImageView;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.FunctionMarkdownEntity;
import me.zhouzhuo810.zznote.utils.FontThemeUtils;

/**
 * The Markdown editor's tool bar functions in sort order: icon, name, whether the function is
 * shown and whether its label is, and a handle to drag it to another place. The name and the two
 * switches report child clicks.
 */
public class FunctionMarkdownSortRvAdapter extends BaseItemDraggableAdapter<FunctionMarkdownEntity, BaseViewHolder> {

    public FunctionMarkdownSortRvAdapter(List<FunctionMarkdownEntity> data) {
        super(R.layout.item_function_sort, data);
        addChildClickViewIds(R.id.tv_name, R.id.id_50e, R.id.id_50f);
    }

    @Override
    protected void convert(BaseViewHolder holder, FunctionMarkdownEntity item) {
        ImageView icon = holder.getView(R.id.iv_tool_icon);
        icon.setImageResource(item.getDrawableId());
        icon.setColorFilter(FontThemeUtils.getCustomToolIconColor());
        holder.setText(R.id.tv_name, item.getName());
        holder.setTextColorRes(R.id.tv_name, FontThemeUtils.isNightMode() ? R.color.colorWhite : R.color.colorBlack);
        CheckBox enable = holder.getView(R.id.id_50e);
        enable.setChecked(item.getEnable() != 0);
        CheckBox enableText = holder.getView(R.id.id_50f);
        enableText.setChecked(item.getEnableText() != 0);
    }
}
