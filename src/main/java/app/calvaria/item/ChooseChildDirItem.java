/*
 * Binds one child node of the choose-directory tree, cast to ChooseNoteDir.ChooseNoteChildDir,
 * into a row: id, name, arrow or right icon, lock, and the coloured left strip. Tint, night mode
 * and password visibility are read on each bind through getters that cast the owning adapter to
 * ChooseWidgetDirTreeRvAdapter. Any other adapter type makes those casts throw ClassCastException.
 * convert forwards straight to bindChildDir.
 */
package app.calvaria.item;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import com.chad.library.adapter.base.entity.node.BaseNode;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.ChooseNoteDir;
import me.zhouzhuo810.zznote.utils.ResourceUtils;
import me.zhouzhuo810.zznote.view.adapter.ChooseWidgetDirTreeRvAdapter;

public class ChooseChildDirItem extends BaseDirItem {

    public void bindChildDir(BaseViewHolder holder, BaseNode o) {
        ChooseNoteDir.ChooseNoteChildDir item = (ChooseNoteDir.ChooseNoteChildDir) o;

        // Exactly one of iv_left and iv_right is visible: iv_left when the node has sub-items,
        // iv_right when it has none. The lock shows only when the item has a non-null password and
        // the adapter has passwords enabled.
        holder.setText(R.id.tvId, item.getId() + "")
                .setText(R.id.tv_name, item.getName())
                .setTextColor(R.id.tv_name, getTintColor())
                .setGone(R.id.iv_left, !item.hasSubItem())
                .setGone(R.id.iv_lock, !(item.getPassword() != null && isPasswordVisible()))
                .setGone(R.id.iv_right, item.hasSubItem())
                .setImageResource(R.id.iv_left, item.isExpanded() ? 2131231082 : 2131231083);
        me.zhouzhuo810.zznote.utils.DrawableUtils.setImageTint(holder.getView(R.id.iv_lock), getTintColor());
        me.zhouzhuo810.zznote.utils.DrawableUtils.setImageTint(holder.getView(R.id.iv_left), getTintColor());

        if (isNightMode()) {
            holder.setBackgroundColor(R.id.line, ResourceUtils.getResourceInt(2131099787));
        } else {
            holder.setBackgroundColor(R.id.line, ResourceUtils.getResourceInt(2131099783));
        }

        holder.setBackgroundResource(R.id.root, isNightMode() ? 2131099811 : 2131099810);

        // A stored colour of 0 leaves dColor at 0, which as an Android colour int is fully
        // transparent, so the left strip shows nothing.
        int dColor = 0;

        if (item.getBgColor() != 0) {
            dColor = item.getBgColor();
        }

        holder.setBackgroundColor(R.id.v_left_line, dColor);
    }

    int getTintColor() {
        return ((ChooseWidgetDirTreeRvAdapter) getAdapter()).getTextColor();
    }

    boolean isNightMode() {
        return ((ChooseWidgetDirTreeRvAdapter) getAdapter()).isNightMode();
    }

    boolean isPasswordVisible() {
        return ((ChooseWidgetDirTreeRvAdapter) getAdapter()).isPwdEnabled();
    }

    @Override
    public void convert(BaseViewHolder holder, BaseNode o) {
        bindChildDir(holder, (BaseNode) o);
    }

    @Override
    public int getItemViewType() {
        return 2;
    }

    @Override
    public int getLayoutId() {
        return 2131493401;
    }
}
