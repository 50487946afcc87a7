/*
 * Binds a third-level node (NoteDirSortBean.NoteDirSortChildChildBean) into a row of the sortable
 * directory tree and wires its drag handle. bindSortChildChild sets texts and visibility, then
 * sizes, then colours, then the row background chosen by night mode and background picture, and
 * finally the touch listener. Each step queries the owning adapter through one-line getters that
 * cast it to SortNoteDirTreeRvAdapter. Nothing is cached between binds, so a changed adapter
 * setting shows on the next rebind.
 */
package app.calvaria.item;

import android.view.MotionEvent;
import android.view.View;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import com.chad.library.adapter.base.entity.node.BaseNode;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.NoteDirSortBean;
import me.zhouzhuo810.zznote.utils.ResourceUtils;
import me.zhouzhuo810.zznote.view.adapter.SortNoteDirTreeRvAdapter;
import me.zhouzhuo810.zznote.widget.SmoothCheckBox;

public class SortChildChildItem extends BaseDirItem {

    @Override
    public void convert(BaseViewHolder holder, BaseNode o) {
        bindSortChildChild(holder, (BaseNode) o);
    }

    public void bindSortChildChild(BaseViewHolder holder, BaseNode o) {
        NoteDirSortBean.NoteDirSortChildChildBean item = (NoteDirSortBean.NoteDirSortChildChildBean) o;

        // The count reads "(n)" because isCompactNumber is false here, so 5 shows as "(5)". The
        // handle shows only when the row is not at position 0, directory sorting is on and sort
        // mode is off. The view with id 2131297861 shows only in sort mode and when the item does
        // not hide its checkbox.
        holder.setText(R.id.tvId, item.getId() + "")
                .setText(R.id.tv_name, item.getName())
                .setText(R.id.tv_tips, isCompactNumber() ? (item.getNumber() + "") : ("(" + item.getNumber() + ")"))
                .setGone(R.id.iv_lock, !(item.getPassword() != null && isPasswordVisible()))
                .setGone(R.id.tv_tips, item.isHideNumber())
                .setGone(R.id.handle, !(holder.getBindingAdapterPosition() != 0 && isDragHandleVisible() && !isCheckBoxEnabled()))
                .setGone(2131297861, !(isCheckBoxEnabled() && !item.isHideCheckBox()));

        SmoothCheckBox smoothCheckBox = holder.getView(R.id.cb);
        // The null check lets a layout without R.id.cb bind without a crash.
        if (smoothCheckBox != null) {
            smoothCheckBox.setChecked(item.isChoose(), false);
        }

        int baseSize = getBaseSize();
        boolean isCompact = isCompactNumber();

        // With a font size of 0 the name keeps its layout size and the count gets 14. Otherwise
        // the name takes baseSize and the count baseSize - 4, so 18 gives a count of 14.
        if (baseSize != 0) {
            setTextSize(holder, R.id.tv_name, baseSize);
            setTextSize(holder, R.id.tv_tips, isCompact ? baseSize / 2 : baseSize - 4);
            setTextSizeDpi(holder, R.id.tv_tips, baseSize);
        } else {
            setTextSize(holder, R.id.tv_tips, isCompact ? 9 : 14);
            setTextSizeDpi(holder, R.id.tv_tips, 18);
        }
        setMinHeight(holder, R.id.tv_name, getNameSize());

        int highLightColor = getSelectedColor();
        int normalColor = getNormalColor();
        // Selected rows colour count, lock and name with the getSelectedColor value, and other
        // rows use getNormalColor. The count background is then tinted with getTranslucentColor of
        // the highlight value, whether or not the row is selected.
        holder.setTextColor(R.id.tv_tips, isCompact ? ResourceUtils.getResourceInt(2131100876) : item.isSelected() ? highLightColor : normalColor)
                .setBackgroundResource(R.id.tv_tips, isCompact ? 2131231793 : 2131100875);
        me.zhouzhuo810.zznote.utils.DrawableUtils.setViewBackgroundColor(holder.getView(R.id.tv_tips), getTintColor(highLightColor));

        me.zhouzhuo810.zznote.utils.DrawableUtils.setImageTint(holder.getView(R.id.iv_lock), item.isSelected() ? highLightColor : normalColor);
        holder.setTextColor(R.id.tv_name, item.isSelected() ? highLightColor : normalColor);

        // Dark with a directory background picture passes the dark base colour through
        // getHighlightColor. Light with a picture passes the light base through getDimmedColor.
        // Without a picture the base colour is used as is. Each of the four cases picks its own
        // divider resource.
        if (isDarkTheme()) {
            if (isActiveState()) {
                holder.setBackgroundColor(2131297558, getHighlightColor(ResourceUtils.getResourceInt(2131099811)))
                        .setBackgroundResource(R.id.line, 2131099788);
            } else {
                holder.setBackgroundColor(2131297558, ResourceUtils.getResourceInt(2131099811))
                        .setBackgroundResource(R.id.line, 2131099787);
            }
        } else {
            if (isActiveState()) {
                holder.setBackgroundColor(2131297558, getDimmedColor(ResourceUtils.getResourceInt(2131099810)))
                        .setBackgroundResource(R.id.line, 2131099785);
            } else {
                holder.setBackgroundColor(2131297558, ResourceUtils.getResourceInt(2131099810))
                        .setBackgroundResource(R.id.line, 2131099782);
            }
        }

        int color = 0;
        if (item.getBgColor() != 0) {
            color = item.getBgColor();
        }
        holder.setBackgroundColor(R.id.v_left_line, color);

        // The listener is replaced on each bind, and the position is read at touch time, so it
        // follows moves made after binding. It reports every motion event, not only taps, and
        // returns true so the handle consumes the touch.
        holder.getView(R.id.handle).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (getItemTouchListener() != null) {
                    getItemTouchListener().onItemClick(holder, holder.getBindingAdapterPosition());
                }
                return true;
            }
        });
    }

    boolean isCheckBoxEnabled() {
        return ((SortNoteDirTreeRvAdapter) getAdapter()).isSortMode();
    }

    boolean isDragHandleVisible() {
        return ((SortNoteDirTreeRvAdapter) getAdapter()).isEnableDirSort();
    }

    int getNameSize() {
        return ((SortNoteDirTreeRvAdapter) getAdapter()).getMinLineHeight();
    }

    SortNoteDirTreeRvAdapter.OnItemClickListener getItemTouchListener() {
        return ((SortNoteDirTreeRvAdapter) getAdapter()).getItemClickListener();
    }

    int getTintColor(int v) {
        return ((SortNoteDirTreeRvAdapter) getAdapter()).getTranslucentColor(v);
    }

    int getDimmedColor(int v) {
        return ((SortNoteDirTreeRvAdapter) getAdapter()).getBgColor(v);
    }

    int getHighlightColor(int v) {
        return ((SortNoteDirTreeRvAdapter) getAdapter()).getBgColorNight(v);
    }

    int getSelectedColor() {
        return ((SortNoteDirTreeRvAdapter) getAdapter()).getLineCount();
    }

    int getNormalColor() {
        return ((SortNoteDirTreeRvAdapter) getAdapter()).getFontColor();
    }

    int getBaseSize() {
        return ((SortNoteDirTreeRvAdapter) getAdapter()).getFontSize();
    }

    boolean isActiveState() {
        return ((SortNoteDirTreeRvAdapter) getAdapter()).hasDirBgPic();
    }

    boolean isDarkTheme() {
        return ((SortNoteDirTreeRvAdapter) getAdapter()).isNightMode();
    }

    boolean isPasswordVisible() {
        return ((SortNoteDirTreeRvAdapter) getAdapter()).isEnablePwd();
    }

    /**
     * Always false in this class, so each compact branch above takes its second arm.
     */
    boolean isCompactNumber() {
        return false;
    }

    @Override
    public int getItemViewType() {
        // View type 3 marks the deepest level; root, child and directory rows use 0, 1 and 2.
        return 3;
    }

    @Override
    public int getLayoutId() {
        return 2131493301;
    }
}
