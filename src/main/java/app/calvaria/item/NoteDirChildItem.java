/*
 * Binds a ChooseNoteDir.ChooseNoteChildDir node, reported as view type 2, onto its row, reading
 * colors and flags from a ChooseNoteDirTreeRvAdapter through the helpers at the bottom. A folder
 * with sub-items shows an expand arrow and hides its checkbox. A folder without sub-items shows
 * the checkbox and no arrow, so only folders without sub-items can be checked at this level.
 */
package app.calvaria.item;

import android.graphics.Color;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.ChooseNoteDir;
import me.zhouzhuo810.zznote.utils.ResourceUtils;
import me.zhouzhuo810.zznote.view.adapter.ChooseNoteDirTreeRvAdapter;
import com.chad.library.adapter.base.entity.node.BaseNode;

public class NoteDirChildItem extends BaseDirItem {

    @Override
    public int getLayoutId() {
        return 2131493293;
    }

    @Override
    public int getItemViewType() {
        // Types 0 to 3 are taken by NoteDirRootItem, NoteDirItem, this class and
        // NoteDirChildChildItem, and the value must stay distinct among them.
        return 2;
    }

    @Override
    public void convert(BaseViewHolder holder, BaseNode item) {
        bindItem(holder, (BaseNode) item);
    }

    public void bindItem(BaseViewHolder holder, BaseNode data) {
        ChooseNoteDir.ChooseNoteChildDir folder = (ChooseNoteDir.ChooseNoteChildDir) data;
        // Both visibility rules read the same hasSubItem value, so the arrow and the checkbox
        // never show together. The arrow image follows isExpanded. The lock needs both a non-null
        // password and isPwdEnabled.
        holder.setText(R.id.tv_choose_dir_tree_id, "" + folder.getId())
                .setText(R.id.tv_choose_dir_tree_name, folder.getName())
                .setTextColor(R.id.tv_choose_dir_tree_name, getAccentColor())
                .setGone(R.id.iv_choose_dir_tree_dir_status, !folder.hasSubItem())
                .setGone(R.id.iv_choose_dir_tree_note_locked, !(folder.getPassword() != null && isPasswordShown()))
                .setGone(R.id.cb_choose_dir_tree, folder.hasSubItem())
                .setImageResource(R.id.iv_choose_dir_tree_dir_status,
                        folder.isExpanded() ? 2131231082 : 2131231083)
                .setBackgroundColor(R.id.ll_content, ResourceUtils.getColor(isHighlighted() ? 2131099787 : 2131099783))
                .setBackgroundColor(R.id.v_choose_dir_tree_bg, folder.getBgColor() != 0 ? folder.getBgColor() : Color.TRANSPARENT);
        // The lock and the arrow get the same tint as the name text.
        me.zhouzhuo810.zznote.utils.DrawableUtils.setImageTint(holder.getView(R.id.iv_choose_dir_tree_note_locked), getAccentColor());
        me.zhouzhuo810.zznote.utils.DrawableUtils.setImageTint(holder.getView(R.id.iv_choose_dir_tree_dir_status), getAccentColor());
        ((android.widget.Checkable) holder.getView(R.id.cb_choose_dir_tree)).setChecked(folder.isChoosed());
    }

    int getAccentColor() {
        return ((ChooseNoteDirTreeRvAdapter) getAdapter()).getTextColor();
    }

    /**
     * Returns the adapter's night-mode flag, which picks between the two ll_content colors.
     */
    boolean isHighlighted() {
        return ((ChooseNoteDirTreeRvAdapter) getAdapter()).isNightMode();
    }

    boolean isPasswordShown() {
        return ((ChooseNoteDirTreeRvAdapter) getAdapter()).isPwdEnabled();
    }
}
