/*
 * Binds a ChooseNoteDir node, reported as view type 0, onto the item_choose_dir layout for the
 * widget folder chooser. Night mode decides the line color, the root background and the name
 * color. The adapter's text color only tints the expand arrow. No lock or checkbox is handled in
 * this row.
 */
package app.calvaria.item;

import android.graphics.Color;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.ChooseNoteDir;
import me.zhouzhuo810.zznote.utils.ResourceUtils;
import me.zhouzhuo810.zznote.view.adapter.ChooseWidgetDirTreeRvAdapter;
import com.chad.library.adapter.base.entity.node.BaseNode;

public class WidgetDirRootItem extends BaseDirItem {

    @Override
    public int getLayoutId() {
        return R.layout.item_choose_dir;
    }

    @Override
    public int getItemViewType() {
        // Zero marks the root binder, the same value the other trees use.
        return 0;
    }

    @Override
    public void convert(BaseViewHolder holder, BaseNode item) {
        bindItem(holder, (BaseNode) item);
    }

    public void bindItem(BaseViewHolder holder, BaseNode data) {
        // Any other node type throws ClassCastException.
        ChooseNoteDir folder = (ChooseNoteDir) data;
        // Read once, so every night-mode choice in this bind uses the same value.
        boolean isNightMode = isNightMode();
        // Here ll_content takes a resource id through setBackgroundResource. The name color
        // ignores the adapter and is qmui_config_color_75_white at night or text_secondary_day by
        // day.
        holder.setText(R.id.tv_choose_dir_tree_id, "" + folder.getId())
                .setBackgroundResource(R.id.ll_content, isNightMode ? R.color.line_night_dark : R.color.line_day_light)
                .setText(R.id.tv_choose_dir_tree_name, folder.getName())
                .setBackgroundColor(R.id.v_choose_dir_tree_bg, folder.getBgColor() == 0 ? Color.TRANSPARENT : folder.getBgColor())
                .setBackgroundResource(R.id.root, isNightMode ? R.color.sort_item_bg_night : R.color.sort_item_bg_day)
                .setGone(R.id.iv_choose_dir_tree_dir_status, !folder.hasSubItem())
                .setImageResource(R.id.iv_choose_dir_tree_dir_status,
                        folder.isExpanded() ? R.drawable.ic_dir_expanded : R.drawable.ic_dir_collapsed)
                .setTextColor(R.id.tv_choose_dir_tree_name, ResourceUtils.getColor(isNightMode ? com.qmuiteam.qmui.R.color.qmui_config_color_75_white : R.color.text_secondary_day));
        // The arrow tint is the only use of the adapter's text color in this row.
        me.zhouzhuo810.zznote.utils.DrawableUtils.setImageTint(holder.getView(R.id.iv_choose_dir_tree_dir_status), getAccentColor());
    }


    int getAccentColor() {
        return ((ChooseWidgetDirTreeRvAdapter) getAdapter()).getTextColor();
    }

    boolean isNightMode() {
        return ((ChooseWidgetDirTreeRvAdapter) getAdapter()).isNightMode();
    }
}
