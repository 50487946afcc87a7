/*
 * Binds a NoteDirSortBean node as a root row of the sortable tree, with count badge, lock, expand
 * arrow, drag handle and a checkbox. Unlike SortDirItem it reads sort mode and directory sorting
 * from the adapter, and it also checks the node's third-level descendants before showing the
 * checkbox. Binding runs through texts, visibility, colours, sizes, background and the handle
 * listener, then sets the checkbox state. All getters cast the adapter to
 * SortNoteDirTreeRvAdapter.
 */
package app.calvaria.item;

import android.view.MotionEvent;
import android.view.View;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import com.chad.library.adapter.base.entity.node.BaseNode;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.NoteDirSortBean;
import me.zhouzhuo810.zznote.utils.ResourceUtils;
import me.zhouzhuo810.zznote.utils.UiUtils;
import me.zhouzhuo810.zznote.view.adapter.SortNoteDirTreeRvAdapter;

public class SortRootItem extends BaseDirItem {

    @Override
    public void convert(BaseViewHolder holder, BaseNode o) {
        bindSortRoot(holder, (BaseNode) o);
    }

    public void bindSortRoot(BaseViewHolder holder, BaseNode o) {
        NoteDirSortBean item = (NoteDirSortBean) o;

        // The handle needs a position other than 0, so the first root never gets one. It also
        // needs directory sorting on and sort mode off. The count shows as "(n)" because
        // isCompactNumber is false.
        holder.setText(R.id.tvId, item.getId() + "")
                .setText(R.id.tv_name, item.getName())
                .setText(R.id.tv_tips, isCompactNumber() ? (item.getNumber() + "") : ("(" + item.getNumber() + ")"))
                .setGone(R.id.iv_lock, !(item.getPassword() != null && isPasswordVisible()))
                .setGone(R.id.tv_tips, item.isHideNumber())
                .setGone(R.id.handle, !(holder.getBindingAdapterPosition() != 0 && isDragHandleVisible() && !isCheckBoxEnabled()))
                .setGone(R.id.iv_left, !item.hasSubItem())
                .setBackgroundColor(R.id.v_left_line, item.getBgColor() == 0 ? 0 : item.getBgColor())
                .setImageResource(R.id.iv_left, item.isExpanded() ? 2131231082 : 2131231083);

        // A root with third-level descendants never shows the checkbox; otherwise it shows only in
        // sort mode.
        if (item.hasSubSubItem()) {
            holder.setGone(2131297861, true);
        } else {
            holder.setGone(2131297861, !isCheckBoxEnabled());
        }

        // The count colour follows selection, and its background is always tinted from the
        // highlight value through getTranslucentColor.
        int highLightColor = getSelectedColor();

        holder.setTextColor(R.id.tv_tips,
                isCompactNumber() ? ResourceUtils.getResourceInt(2131100876) : item.isSelected() ? highLightColor : getNormalColor())
                .setBackgroundResource(R.id.tv_tips,
                        isCompactNumber() ? 2131231793 : 2131100875);
        me.zhouzhuo810.zznote.utils.DrawableUtils.setViewBackgroundColor(holder.getView(R.id.tv_tips), getTintColor(highLightColor));

        // A size of 14 gives a name of 14, a count of 10, and a square arrow of
        // UiUtils.dpToPxInt(14). A size of 0 falls back to a count of 14 and layout sizes
        // elsewhere.
        int baseSize = getBaseSize();
        if (baseSize != 0) {
            int arrowSize = UiUtils.dpToPxInt(baseSize);
            setTextSize(holder, R.id.tv_name, baseSize);
            setViewSize(holder, R.id.iv_left, arrowSize, arrowSize);
            setTextSize(holder, R.id.tv_tips, isCompactNumber() ? baseSize / 2 : baseSize - 4);
            setTextSizeDpi(holder, R.id.tv_tips, baseSize);
        } else {
            setTextSize(holder, R.id.tv_tips, isCompactNumber() ? 9 : 14);
            setTextSizeDpi(holder, R.id.tv_tips, 18);
        }
        setMinHeight(holder, R.id.tv_name, getNameSize());

        me.zhouzhuo810.zznote.utils.DrawableUtils.setImageTint(holder.getView(R.id.iv_lock), item.isSelected() ? highLightColor : getNormalColor());
        me.zhouzhuo810.zznote.utils.DrawableUtils.setImageTint(holder.getView(R.id.iv_left), item.isSelected() ? highLightColor : getNormalColor());
        holder.setTextColor(R.id.tv_name, item.isSelected() ? highLightColor : getNormalColor());

        // A background picture makes the base colour pass through getHighlightColor in dark mode
        // or getDimmedColor in light mode. Without one the base is used unchanged. The divider
        // resource differs in each of the four cases.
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

        // The position is read at touch time, so drag reports match the row's current place.
        // Returning true consumes every event on the handle.
        holder.getView(R.id.handle).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (getItemTouchListener() != null) {
                    getItemTouchListener().onItemClick(holder, holder.getBindingAdapterPosition());
                }
                return true;
            }
        });
        ((android.widget.Checkable) holder.getView(R.id.cb)).setChecked(item.isChoose());
    }

    /**
     * Sort mode drives both rules above: it can show the checkbox, and it hides the handle.
     */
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

    boolean isCompactNumber() {
        return false;
    }

    @Override
    public int getItemViewType() {
        // View type 0 for root rows; the layout resource below is the same one SortDirItem
        // inflates.
        return 0;
    }

    @Override
    public int getLayoutId() {
        return 2131493299;
    }
}
