/*
 * Binds a top-level ChooseNoteDir node into a row of the choose-directory tree, like the child
 * variant but with no lock icon. Here the name colour comes from resources by night mode, and the
 * adapter's text colour only tints the arrow. Both getters cast the adapter to
 * ChooseWidgetDirTreeRvAdapter, so it must be of that type.
 */
package app.calvaria.item;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import com.chad.library.adapter.base.entity.node.BaseNode;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.ChooseNoteDir;
import me.zhouzhuo810.zznote.utils.ResourceUtils;
import me.zhouzhuo810.zznote.view.adapter.ChooseWidgetDirTreeRvAdapter;

public class ChooseDirItem extends BaseDirItem {

    public void bindDir(BaseViewHolder holder, BaseNode o) {
        ChooseNoteDir item = (ChooseNoteDir) o;

        boolean isNightMode = isNightMode();

        // isNightMode was read once above, so the divider, root background and name colour all use
        // the same value within this bind.
        holder.setText(R.id.tvId, item.getId() + "")
                .setBackgroundResource(R.id.line,
                        (isNightMode ? 2131099787
                                : 2131099783))
                .setText(R.id.tv_name, item.getName())
                .setBackgroundColor(R.id.v_left_line,
                        item.getBgColor() == 0 ? 0 : item.getBgColor())
                .setBackgroundResource(R.id.root,
                        (isNightMode ? 2131099811
                                : 2131099810))
                .setGone(R.id.iv_left, !item.hasSubItem())
                .setGone(R.id.iv_right, item.hasSubItem())
                .setImageResource(R.id.iv_left, item.isExpanded() ? 2131231082 : 2131231083)
                .setTextColor(R.id.tv_name, ResourceUtils.getResourceInt(isNightMode ? com.qmuiteam.qmui.R.color.qmui_config_color_75_white : 2131099812));
        // The arrow keeps the adapter's text colour even though the name colour is chosen from
        // resources.
        me.zhouzhuo810.zznote.utils.DrawableUtils.setImageTint(holder.getView(R.id.iv_left), getTintColor());

    }

    int getTintColor() {
        return ((ChooseWidgetDirTreeRvAdapter) getAdapter()).getTextColor();
    }

    boolean isNightMode() {
        return ((ChooseWidgetDirTreeRvAdapter) getAdapter()).isNightMode();
    }

    @Override
    public void convert(BaseViewHolder holder, BaseNode o) {
        bindDir(holder, (BaseNode) o);
    }

    @Override
    public int getItemViewType() {
        // View type 1 marks top-level rows; ChooseChildDirItem returns 2 for its child rows.
        return 1;
    }

    @Override
    public int getLayoutId() {
        return 2131493400;
    }
}
