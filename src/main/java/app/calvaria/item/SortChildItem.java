/*
 * Binds a second-level node (NoteDirSortBean.NoteDirSortChildBean) into a row of the sortable
 * directory tree, with expand arrow, optional lock, count badge, checkbox and drag handle.
 * bindSortChild sets texts and visibility first, then sizes, colours, badge tint and row
 * background, then the handle listener, and it ends by setting the checkbox state. Every setting
 * comes from the owning adapter through getters that cast it to SortNoteDirTreeRvAdapter.
 */
package app.calvaria.item;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import com.chad.library.adapter.base.entity.node.BaseNode;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.NoteDirSortBean;
import me.zhouzhuo810.zznote.utils.ResourceUtils;
import me.zhouzhuo810.zznote.utils.UiUtils;
import me.zhouzhuo810.zznote.view.adapter.SortNoteDirTreeRvAdapter;
import me.zhouzhuo810.zznote.widget.SmoothCheckBox;

public class SortChildItem extends BaseDirItem {

    @Override
    public void convert(BaseViewHolder holder, BaseNode o) {
        bindSortChild(holder, (BaseNode) o);
    }

    public void bindSortChild(BaseViewHolder holder, BaseNode o) {
        NoteDirSortBean.NoteDirSortChildBean item = (NoteDirSortBean.NoteDirSortChildBean) o;

        // iv_left is gone for nodes without sub-items and otherwise shows one of two images by
        // expanded state. The handle needs a position other than 0, directory sorting on and sort
        // mode off. The view with id 2131297861 needs sort mode and an item that does not hide its
        // checkbox.
        holder.setText(R.id.tvId, item.getId() + "")
                .setText(R.id.tv_name, item.getName())
                .setText(R.id.tv_tips, isCompactNumber() ? (item.getNumber() + "") : ("(" + item.getNumber() + ")"))
                .setGone(R.id.iv_lock, !(item.getPassword() != null && isPasswordVisible()))
                .setGone(R.id.tv_tips, item.isHideNumber())
                .setGone(R.id.handle, !(holder.getBindingAdapterPosition() != 0 && isDragHandleVisible() && !isCheckBoxEnabled()))
                .setGone(2131297861, !(isCheckBoxEnabled() && !item.isHideCheckBox()))
                .setGone(R.id.iv_left, !item.hasSubItem())
                .setBackgroundColor(R.id.v_left_line, item.getBgColor() == 0 ? 0 : item.getBgColor())
                .setImageResource(R.id.iv_left, item.isExpanded() ? 2131231082 : 2131231083);

        ((SmoothCheckBox) holder.getView(R.id.cb)).setChecked(item.isChoose(), false);
        int baseSize = getBaseSize();
        // A non-zero size also makes the arrow a square whose sides are
        // UiUtils.dpToPxInt(baseSize). A size of 16 gives a name of 16 and a count of 12. With 0
        // the name and arrow keep their layout sizes and the count uses 14.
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

        int normalColor = getNormalColor();
        int highLightColor = getSelectedColor();
        // isCompactNumber is false, so the count colour follows selection and its background is
        // the second resource.
        holder.setTextColor(R.id.tv_tips, isCompactNumber() ? ResourceUtils.getResourceInt(2131100876) : item.isSelected() ? highLightColor : normalColor)
                .setBackgroundResource(R.id.tv_tips, isCompactNumber() ? 2131231793 : 2131100875);

        TextView textView = holder.getView(R.id.tv_tips);
        Drawable drawable = textView.getBackground();
        // mutate() gives this view its own drawable state, so setColor does not recolour other
        // views that loaded the same background resource. A background that is not a
        // GradientDrawable keeps its resource colour.
        if (drawable instanceof GradientDrawable) {
            GradientDrawable gd = (GradientDrawable) drawable.mutate();
            gd.setColor(getTintColor(highLightColor));
        }

        // Arrow, lock and name share one colour: the getSelectedColor value when the item is
        // selected, getNormalColor otherwise.
        me.zhouzhuo810.zznote.utils.DrawableUtils.setImageTint(holder.getView(R.id.iv_left), item.isSelected() ? highLightColor : normalColor);

        me.zhouzhuo810.zznote.utils.DrawableUtils.setImageTint(holder.getView(R.id.iv_lock), item.isSelected() ? highLightColor : normalColor);
        holder.setTextColor(R.id.tv_name, item.isSelected() ? highLightColor : normalColor);

        // Dark with a background picture runs the dark base through getHighlightColor, and light
        // with a picture runs the light base through getDimmedColor. Without a picture the base is
        // used unchanged. Each case also has its own divider resource.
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

        // The position is read when the touch happens, not at bind time. Every motion event is
        // reported and consumed, because the method returns true.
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
     * Always false here, so the count shows as "(n)" and every compact branch takes its second
     * arm.
     */
    boolean isCompactNumber() {
        return false;
    }

    @Override
    public int getItemViewType() {
        // View type 1 for second-level rows; SortRootItem, SortDirItem and SortChildChildItem
        // return 0, 2 and 3.
        return 1;
    }

    @Override
    public int getLayoutId() {
        return 2131493300;
    }
}
