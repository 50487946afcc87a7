package app.calvaria.item;

import android.graphics.Color;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.ChooseNoteDir;
import me.zhouzhuo810.zznote.utils.ResourceUtils;
import me.zhouzhuo810.zznote.view.adapter.ChooseNoteDirTreeRvAdapter;
import node.BaseNode;

/**
 * Third-level row, view type 3; it has no expand arrow, so it binds no expanded icon.
 */
public class NoteDirChildChildItem extends BaseDirItem {

    @Override
    public int getLayoutId() {
        return 2131493294;
    }

    @Override
    public int getItemViewType() {
        return 3;
    }

    @Override
    public void convert(BaseViewHolder holder, Object item) {
        bindItem(holder, (BaseNode) item);
    }

    public void bindItem(BaseViewHolder holder, BaseNode data) {
        ChooseNoteDir.ChooseNoteChildChildDir folder = (ChooseNoteDir.ChooseNoteChildChildDir) data;
        holder.setText(R.id.tv_choose_dir_tree_id, "" + folder.getId())
                .setText(R.id.tv_choose_dir_tree_name, folder.getName())
                .setTextColor(R.id.tv_choose_dir_tree_name, getAccentColor())
                .setGone(R.id.iv_choose_dir_tree_note_locked, folder.getPassword() != null && isPasswordShown())
                .setChecked(R.id.cb_choose_dir_tree, folder.isChoosed())
                .setIconColor(R.id.iv_choose_dir_tree_note_locked, getAccentColor())
                .setBackgroundColor(R.id.ll_content, ResourceUtils.getColor(isHighlighted() ? 2131099787 : 2131099783))
                .setBackgroundColor(R.id.v_choose_dir_tree_bg, folder.getBgColor() != 0 ? folder.getBgColor() : Color.TRANSPARENT);
    }

    /**
     * Casts assume a ChooseNoteDirTreeRvAdapter.
     */
    int getAccentColor() {
        return ((ChooseNoteDirTreeRvAdapter) getAdapter()).getTextColor();
    }

    boolean isHighlighted() {
        return ((ChooseNoteDirTreeRvAdapter) getAdapter()).isNightMode();
    }

    boolean isPasswordShown() {
        return ((ChooseNoteDirTreeRvAdapter) getAdapter()).isPwdEnabled();
    }
}
