/*
 * Binds a ChooseNoteDir node, reported as view type 0, onto its row, with colors and flags taken
 * from a ChooseNoteDirTreeRvAdapter. It uses the same layout as NoteDirItem. It never changes the
 * checkbox's visibility, only its checked state, so the checkbox stays as the layout or an earlier
 * bind left it.
 */
package app.calvaria.item;

import android.graphics.Color;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.ChooseNoteDir;
import me.zhouzhuo810.zznote.utils.ResourceUtils;
import me.zhouzhuo810.zznote.view.adapter.ChooseNoteDirTreeRvAdapter;
import com.chad.library.adapter.base.entity.node.BaseNode;

public class NoteDirRootItem extends BaseDirItem {

    @Override
    public int getLayoutId() {
        return 2131493292;
    }

    @Override
    public int getItemViewType() {
        // Zero marks this binder among the four of this tree; NoteDirItem uses 1 with the same
        // layout.
        return 0;
    }

    @Override
    public void convert(BaseViewHolder holder, BaseNode item) {
        bindItem(holder, (BaseNode) item);
    }

    public void bindItem(BaseViewHolder holder, BaseNode data) {
        // A node of any other type throws ClassCastException here.
        ChooseNoteDir folder = (ChooseNoteDir) data;
        // The lock icon is shown when the folder has a password and the adapter has passwords on;
        // the status arrow is shown when the folder has sub-items.
        holder.setText(R.id.tv_choose_dir_tree_id, "" + folder.getId())
                .setText(R.id.tv_choose_dir_tree_name, folder.getName())
                .setGone(R.id.iv_choose_dir_tree_note_locked, !(folder.getPassword() != null && isPasswordShown()))
                .setGone(R.id.iv_choose_dir_tree_dir_status, !folder.hasSubItem())
                .setTextColor(R.id.tv_choose_dir_tree_name, getAccentColor())
                .setBackgroundColor(R.id.ll_content, ResourceUtils.getColor(isHighlighted() ? 2131099787 : 2131099783))
                .setImageResource(R.id.iv_choose_dir_tree_dir_status,
                        folder.isExpanded() ? 2131231082 : 2131231083)
                .setBackgroundColor(R.id.v_choose_dir_tree_bg, folder.getBgColor() != 0 ? folder.getBgColor() : Color.TRANSPARENT);
        ((android.widget.Checkable) holder.getView(R.id.cb_choose_dir_tree)).setChecked(folder.isChoosed());
        // Tints only the arrow, with the same color the name text uses.
        me.zhouzhuo810.zznote.utils.DrawableUtils.setImageTint(holder.getView(R.id.iv_choose_dir_tree_dir_status), getAccentColor());
    }


    int getAccentColor() {
        return ((ChooseNoteDirTreeRvAdapter) getAdapter()).getTextColor();
    }

    boolean isHighlighted() {
        return ((ChooseNoteDirTreeRvAdapter) getAdapter()).isNightMode();
    }

    boolean isPasswordShown() {
        // When the adapter returns false, the lock stays hidden even for folders that have a
        // password.
        return ((ChooseNoteDirTreeRvAdapter) getAdapter()).isPwdEnabled();
    }
}
