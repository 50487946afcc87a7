/*
 * Binds a ChooseNoteDir.ChooseNoteChildChildDir node, reported as view type 3, onto a
 * widget-specific layout. The adapter's night-mode flag picks both the ll_content line color and
 * the root background. The lock follows the password rule and takes the name's tint. This row sets
 * no checkbox or arrow. Everything is read from a ChooseWidgetDirTreeRvAdapter through casting
 * helpers.
 */
package app.calvaria.item;

import android.graphics.Color;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.ChooseNoteDir;
import me.zhouzhuo810.zznote.utils.ResourceUtils;
import me.zhouzhuo810.zznote.view.adapter.ChooseWidgetDirTreeRvAdapter;
import com.chad.library.adapter.base.entity.node.BaseNode;

public class WidgetDirChildChildItem extends BaseDirItem {

    @Override
    public int getLayoutId() {
        // Unlike the Note and Top rows, this one names its layout resource directly.
        return R.layout.item_widget_dir_child_child;
    }

    @Override
    public int getItemViewType() {
        // Matches the child-child value used by the other trees.
        return 3;
    }

    @Override
    public void convert(BaseViewHolder holder, BaseNode item) {
        bindItem(holder, (BaseNode) item);
    }

    public void bindItem(BaseViewHolder holder, BaseNode data) {
        // Any other node type throws ClassCastException.
        ChooseNoteDir.ChooseNoteChildChildDir folder = (ChooseNoteDir.ChooseNoteChildChildDir) data;
        // ll_content receives a resolved color via ResourceUtils.getColor, while root receives a
        // color resource id via setBackgroundResource. A bgColor of 0 is drawn as transparent.
        holder.setText(R.id.tv_choose_dir_tree_id, "" + folder.getId())
                .setText(R.id.tv_choose_dir_tree_name, folder.getName())
                .setTextColor(R.id.tv_choose_dir_tree_name, getAccentColor())
                .setGone(R.id.iv_choose_dir_tree_note_locked, !(folder.getPassword() != null && isPasswordShown()))
                .setBackgroundColor(R.id.ll_content, ResourceUtils.getColor(isNightMode() ? R.color.line_night_dark : R.color.line_day_light))
                .setBackgroundResource(R.id.root, isNightMode() ? R.color.sort_item_bg_night : R.color.sort_item_bg_day)
                .setBackgroundColor(R.id.v_choose_dir_tree_bg, folder.getBgColor() != 0 ? folder.getBgColor() : Color.TRANSPARENT);
        // The lock takes the same color as the name text.
        me.zhouzhuo810.zznote.utils.DrawableUtils.setImageTint(holder.getView(R.id.iv_choose_dir_tree_note_locked), getAccentColor());
    }

    int getAccentColor() {
        return ((ChooseWidgetDirTreeRvAdapter) getAdapter()).getTextColor();
    }

    boolean isNightMode() {
        return ((ChooseWidgetDirTreeRvAdapter) getAdapter()).isNightMode();
    }

    /**
     * Returns isPwdEnabled, like the other rows.
     */
    boolean isPasswordShown() {
        return ((ChooseWidgetDirTreeRvAdapter) getAdapter()).isPwdEnabled();
    }
}
