/*
 * Binds a ChooseNoteDir.ChooseNoteChildChildDir node, reported as view type 3, onto its row. It
 * sets the id and name text, the name and lock colors, the lock visibility, two background colors
 * and the checkbox state. All display settings come from the adapter through three helpers that
 * cast getAdapter() to ChooseNoteDirTreeRvAdapter, so this row works only inside that adapter.
 */
package app.calvaria.item;

import android.graphics.Color;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.ChooseNoteDir;
import me.zhouzhuo810.zznote.utils.ResourceUtils;
import me.zhouzhuo810.zznote.view.adapter.ChooseNoteDirTreeRvAdapter;
import com.chad.library.adapter.base.entity.node.BaseNode;

public class NoteDirChildChildItem extends BaseDirItem {

    @Override
    public int getLayoutId() {
        // Same value as TopDirChildChildItem, so both rows share one layout.
        return 2131493294;
    }

    @Override
    public int getItemViewType() {
        return 3;
    }

    @Override
    public void convert(BaseViewHolder holder, BaseNode item) {
        bindItem(holder, (BaseNode) item);
    }

    public void bindItem(BaseViewHolder holder, BaseNode data) {
        // Any other node type passed here throws ClassCastException.
        ChooseNoteDir.ChooseNoteChildChildDir folder = (ChooseNoteDir.ChooseNoteChildChildDir) data;
        // The lock shows only when the folder has a non-null password and the adapter's
        // isPwdEnabled is true. A bgColor of 0 is drawn as transparent, and no expand arrow is set
        // in this row.
        holder.setText(R.id.tv_choose_dir_tree_id, "" + folder.getId())
                .setText(R.id.tv_choose_dir_tree_name, folder.getName())
                .setTextColor(R.id.tv_choose_dir_tree_name, getAccentColor())
                .setGone(R.id.iv_choose_dir_tree_note_locked, !(folder.getPassword() != null && isPasswordShown()))
                .setBackgroundColor(R.id.ll_content, ResourceUtils.getColor(isHighlighted() ? 2131099787 : 2131099783))
                .setBackgroundColor(R.id.v_choose_dir_tree_bg, folder.getBgColor() != 0 ? folder.getBgColor() : Color.TRANSPARENT);
        ((android.widget.Checkable) holder.getView(R.id.cb_choose_dir_tree)).setChecked(folder.isChoosed());
        me.zhouzhuo810.zznote.utils.DrawableUtils.setImageTint(holder.getView(R.id.iv_choose_dir_tree_note_locked), getAccentColor());
    }

    int getAccentColor() {
        // Shared by the name text and the lock tint, so the two always match.
        return ((ChooseNoteDirTreeRvAdapter) getAdapter()).getTextColor();
    }

    boolean isHighlighted() {
        return ((ChooseNoteDirTreeRvAdapter) getAdapter()).isNightMode();
    }

    boolean isPasswordShown() {
        return ((ChooseNoteDirTreeRvAdapter) getAdapter()).isPwdEnabled();
    }
}
