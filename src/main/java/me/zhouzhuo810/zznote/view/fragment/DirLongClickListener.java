/*
 * Handles long clicks on the rows of a NoteDirFragment's directory tree, reading the rows from the
 * fragment's adapter. In the adapter's sort mode, a long click on any row after the first only
 * flips the choose flags of that node's children and redraws. Outside sort mode it inflates one
 * shared dialog layout and shows or hides entries based on the node's depth and contents. Each
 * entry is wired to a listener or lambda that gets this object, for access to the fragment, plus
 * the node. Row 0 gets the same layout set up with list-wide toggles, and no dialog is opened
 * while one is already showing.
 */
package me.zhouzhuo810.zznote.view.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import me.zhouzhuo810.zznote.R;

import com.chad.library.adapter.base.entity.node.BaseNode;

import com.chad.library.adapter.base.listener.OnItemLongClickListener;

import java.util.List;

import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.common.bean.NoteDirSortBean;
import me.zhouzhuo810.zznote.event.UpdateNoteListEvent;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * Per-action listeners receive this object and reach the fragment through its field, so the
 * fragment is the state they all share.
 */
class DirLongClickListener implements OnItemLongClickListener {

    final NoteDirFragment fragment;

    DirLongClickListener(NoteDirFragment noteDirFragment) {
        fragment = noteDirFragment;
    }

    @Override
    public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
        List<BaseNode> list = fragment.noteDirRvAdapter.getData();
        // A position equal to the size lies one past the last data row, so it is rejected before
        // list.get is called.
        if (list.size() == 0 || position == list.size()) {
            return false;
        }
        if (position < 0) {
            return false;
        }
        if (position != 0) {
            if (fragment.noteDirRvAdapter.isSortMode()) {
                // In multi-select mode a long click toggles the selection of all children
                BaseNode item = list.get(position);
                if (item instanceof NoteDirSortBean) {
                    NoteDirSortBean itemNoteDirSortBean = (NoteDirSortBean) item;
                    if (itemNoteDirSortBean.hasSubItem()) {
                        List<NoteDirSortBean.NoteDirSortChildBean> children = itemNoteDirSortBean.getChildren();
                        if (children.size() > 0) {
                            // The first child's flag decides the new state for all of them: if
                            // children[0] is chosen, every eligible child becomes unchosen,
                            // otherwise every one becomes chosen, so a mixed selection becomes
                            // uniform.
                            boolean choose = children.get(0).isChoose();
                            for (NoteDirSortBean.NoteDirSortChildBean child : children) {
                                // Children that have their own sub-items keep their flag at this
                                // level.
                                if (!child.hasSubItem()) {
                                    child.setChoose(!choose);
                                }
                            }
                            // Several rows change at once and their adapter positions are not
                            // tracked, so the whole list is redrawn.
                            fragment.noteDirRvAdapter.notifyDataSetChanged();
                        }
                    }
                } else if (item instanceof NoteDirSortBean.NoteDirSortChildBean) {
                    NoteDirSortBean.NoteDirSortChildBean childBean = (NoteDirSortBean.NoteDirSortChildBean) item;
                    if (childBean.hasSubItem()) {
                        List<NoteDirSortBean.NoteDirSortChildChildBean> children = childBean.getChildren();
                        if (children.size() > 0) {
                            boolean choose = children.get(0).isChoose();
                            for (NoteDirSortBean.NoteDirSortChildChildBean child : children) {
                                // At the grandchild level every child is flipped, with no sub-item
                                // check.
                                child.setChoose(!choose);
                            }
                            fragment.noteDirRvAdapter.notifyDataSetChanged();
                        }
                    }
                }
                // Sort mode consumes the click even when the node had no children to flip.
                return true;
            }
            // Consuming the click here keeps a second dialog from stacking on the one already
            // open.
            if (DialogUtils.isViewDialogShowing()) {
                return true;
            }
            // Inflated without a parent; the finished view is passed to DialogUtils.showViewDialog
            // at the end.
            View inflate = LayoutInflater.from(fragment.getContext()).inflate(2131493264, null);
            ResourceUtils.scaleView(inflate);
            boolean isNight = fragment.isNightMode();
            inflate.findViewById(2131297594).setBackgroundResource(isNight ? 2131230885 : 2131230884);
            TextView tvAdd = inflate.findViewById(2131298141);
            TextView tvMove = inflate.findViewById(2131298166);
            TextView tvPassword = inflate.findViewById(2131298223);
            TextView tvRename = inflate.findViewById(2131298271);
            TextView tvDelete = inflate.findViewById(2131298183);
            TextView tvHideNumber = inflate.findViewById(2131298204);
            TextView tvCancel = inflate.findViewById(R.id.tv_cancel);

            BaseNode item = list.get(position);
            if (item instanceof NoteDirSortBean) {
                NoteDirSortBean bean = ((NoteDirSortBean) item);
                if (bean.hasSubItem()) {
                    // A top-level node whose children have their own children cannot be moved, so
                    // the move entry and the view paired with it are hidden; with only one level
                    // of children they stay visible.
                    if (bean.hasSubSubItem()) {
                        tvMove.setVisibility(View.GONE);
                        inflate.findViewById(2131297500).setVisibility(View.GONE);
                    } else {
                        tvMove.setVisibility(View.VISIBLE);
                        inflate.findViewById(2131297500).setVisibility(View.VISIBLE);
                    }
                    tvAdd.setVisibility(View.VISIBLE);
                    inflate.findViewById(2131297497).setVisibility(View.VISIBLE);
                } else if (bean.getNumber() > 0) {
                    tvAdd.setVisibility(View.GONE);
                    inflate.findViewById(2131297497).setVisibility(View.GONE);
                } else {
                    tvAdd.setVisibility(View.VISIBLE);
                    inflate.findViewById(2131297497).setVisibility(View.VISIBLE);
                }
                // The password entry's label depends only on whether a password is set (null or
                // not).
                tvPassword.setText(bean.getPassword() == null ? fragment.getString(2131886454) : fragment.getString(2131886436));
                tvHideNumber.setText(bean.isHideNumber() ? fragment.getString(2131887987) : fragment.getString(2131887048));
                tvPassword.setOnClickListener(new DeleteDirListener(this, bean));
                tvRename.setOnClickListener(new RenameTopDirListener(this, bean));
                tvDelete.setOnClickListener(new DeleteDirConfirmListener(this, bean));
                tvHideNumber.setOnClickListener(new HideDirNumberListener(this, bean));
                // The options dialog is dismissed first, and then the color picker opens with a
                // callback that carries the node.
                tvAdd.setOnClickListener(v1 -> {
                    DialogUtils.dismissViewDialog();
                    DialogUtils.showColorPickDialog(fragment.getContext(),
                            fragment.isNightMode(),
                            null,
                            0,
                            false,
                            new AddTopDirCallback(DirLongClickListener.this, bean));
                });
                tvMove.setOnClickListener(v1 -> {
                    DialogUtils.dismissViewDialog();
                    // The third argument is true only when the node has no sub-items.
                    fragment.chooseTopLevelDir(false, bean.getPid(), !bean.hasSubItem(), bean.getId());
                });
            } else if (item instanceof NoteDirSortBean.NoteDirSortChildBean) {
                NoteDirSortBean.NoteDirSortChildBean bean = ((NoteDirSortBean.NoteDirSortChildBean) item);
                // Only the move entry's paired view is hidden here; tvMove's own visibility is
                // left as the layout defines it.
                if (bean.hasSubItem()) {
                    inflate.findViewById(2131297500).setVisibility(View.GONE);
                    tvAdd.setVisibility(View.VISIBLE);
                    inflate.findViewById(2131297497).setVisibility(View.VISIBLE);
                } else if (bean.getNumber() > 0) {
                    tvAdd.setVisibility(View.GONE);
                    inflate.findViewById(2131297497).setVisibility(View.GONE);
                } else {
                    tvAdd.setVisibility(View.VISIBLE);
                    inflate.findViewById(2131297497).setVisibility(View.VISIBLE);
                }
                tvPassword.setText(bean.getPassword() == null ? fragment.getString(2131886454) : fragment.getString(2131886436));
                tvHideNumber.setText(bean.isHideNumber() ? fragment.getString(2131887987) : fragment.getString(2131887048));
                tvPassword.setOnClickListener(new DeleteChildListener(this, bean));
                tvRename.setOnClickListener(new RenameChildListener(this, bean));
                tvDelete.setOnClickListener(new DeleteChildConfirmListener(this, bean));
                tvHideNumber.setOnClickListener(new HideNumberClickListener(this, bean));
                tvAdd.setOnClickListener(v1 -> {
                    DialogUtils.dismissViewDialog();
                    DialogUtils.showColorPickDialog(fragment.getContext(),
                            fragment.isNightMode(),
                            null,
                            0,
                            false,
                            new AddSubDirCallback(DirLongClickListener.this, bean));
                });
                tvMove.setOnClickListener(v1 -> {
                    DialogUtils.dismissViewDialog();
                    fragment.chooseTopLevelDir(false, bean.getPid(), !bean.hasSubItem(), bean.getId());
                });
            } else {
                // Grandchild nodes never show the add entry or its paired view.
                tvAdd.setVisibility(View.GONE);
                inflate.findViewById(2131297497).setVisibility(View.GONE);
                // The remaining node type is taken to be the grandchild bean.
                NoteDirSortBean.NoteDirSortChildChildBean bean = ((NoteDirSortBean.NoteDirSortChildChildBean) item);
                tvPassword.setText(bean.getPassword() == null ? fragment.getString(2131886454) : fragment.getString(2131886436));
                tvHideNumber.setText(bean.isHideNumber() ? fragment.getString(2131887987) : fragment.getString(2131887048));
                tvPassword.setOnClickListener(new DeleteGrandchildListener(this, bean));
                tvRename.setOnClickListener(new RenameGrandchildListener(this, bean));
                tvDelete.setOnClickListener(new DeleteGrandchildConfirmListener(this, bean));
                tvHideNumber.setOnClickListener(new HideGrandchildNumberListener(this, bean));
                tvMove.setOnClickListener(v1 -> {
                    DialogUtils.dismissViewDialog();
                    // Unlike the other two levels, the grandchild move passes true for both flags.
                    fragment.chooseTopLevelDir(true, bean.getPid(), true, bean.getId());
                });
                tvAdd.setOnClickListener(v12 -> {
                    DialogUtils.dismissViewDialog();
                    DialogUtils.showColorPickDialog(fragment.getContext(),
                            fragment.isNightMode(),
                            null,
                            0,
                            false,
                            new AddGrandchildDirCallback(DirLongClickListener.this, bean));
                });
            }
            tvCancel.setOnClickListener(new DismissDialogListener(this));
            // The dialog is built either way, but it is shown only while the hosting activity
            // reports it is visible; the click is still consumed.
            if (fragment.getZzBaseAct().isActVisible()) {
                DialogUtils.showViewDialog(fragment.getContext(), inflate, true, null);
            }
            return true;
        }

        // The first item gets a dialog with the list-wide options
        if (fragment.noteDirRvAdapter.isSortMode()) {
            return true;
        }
        if (DialogUtils.isViewDialogShowing()) {
            return true;
        }
        // Uses the same layout as the per-directory dialog, with a different set of entries shown.
        View inflate = LayoutInflater.from(fragment.getContext()).inflate(2131493264, null);
        ResourceUtils.scaleView(inflate);
        boolean isNight = fragment.isNightMode();
        inflate.findViewById(2131297594).setBackgroundResource(isNight ? 2131230885 : 2131230884);
        TextView tvRename = inflate.findViewById(2131298271);
        TextView tvAdd = inflate.findViewById(2131298141);
        TextView tvMove = inflate.findViewById(2131298166);
        TextView tvPassword = inflate.findViewById(2131298223);
        TextView tvDelete = inflate.findViewById(2131298183);
        TextView tvHideNumber = inflate.findViewById(2131298204);
        TextView tvSort = inflate.findViewById(2131298283);
        TextView tvAddOpt = inflate.findViewById(2131298205);
        TextView tvMulti = inflate.findViewById(2131298285);
        View divider_multi_select = inflate.findViewById(2131297519);
        TextView tvSuiShouJi = inflate.findViewById(2131298147);
        View divider_sui_shou_ji = inflate.findViewById(2131297498);
        TextView tvCancel = inflate.findViewById(R.id.tv_cancel);

        BaseNode item = list.get(position);
        // Only a top-level bean at row 0 is configured; any other node type shows the layout as
        // inflated, with only cancel wired.
        if (item instanceof NoteDirSortBean) {
            NoteDirSortBean bean = ((NoteDirSortBean) item);
            // Per-directory actions are hidden, leaving rename plus the list-wide toggles below.
            tvMove.setVisibility(View.GONE);
            inflate.findViewById(2131297500).setVisibility(View.GONE);
            tvPassword.setVisibility(View.GONE);
            inflate.findViewById(2131297516).setVisibility(View.GONE);
            tvAdd.setVisibility(View.GONE);
            inflate.findViewById(2131297497).setVisibility(View.GONE);
            tvDelete.setVisibility(View.GONE);
            tvHideNumber.setVisibility(View.GONE);
            inflate.findViewById(2131297512).setVisibility(View.GONE);
            tvSort.setVisibility(View.VISIBLE);
            inflate.findViewById(2131297518).setVisibility(View.VISIBLE);
            tvMulti.setVisibility(View.VISIBLE);
            divider_multi_select.setVisibility(View.VISIBLE);
            tvAddOpt.setVisibility(View.VISIBLE);
            inflate.findViewById(2131297513).setVisibility(View.VISIBLE);
            // Label chosen from the stored flag, which defaults to false when unset.
            tvSuiShouJi.setText(PreferenceUtils.getBoolean2("sp_key_of_is_enable_sui_shou_ji", false) ?
                    2131887979 : 2131887986);
            tvSuiShouJi.setVisibility(View.VISIBLE);
            divider_sui_shou_ji.setVisibility(View.VISIBLE);
            // This preference defaults to true, unlike the other flags read here.
            tvSort.setText(
                    PreferenceUtils.getBoolean2("sp_key_of_is_enable_dir_sort", true) ?
                            fragment.getString(2131886570) : fragment.getString(2131887611));
            tvMulti.setText(fragment.noteDirRvAdapter.isSortMode() ? fragment.getString(2131886572) : fragment.getString(2131887612));
            tvAddOpt.setText(PreferenceUtils.getBoolean2("sp_key_of_disable_add_dir", false) ?
                    fragment.getString(2131887985) :
                    fragment.getString(2131887047));
            tvRename.setOnClickListener(new RenameDirListener(this, bean));
            tvMulti.setOnClickListener(v12 -> {
                DialogUtils.dismissViewDialog();
                fragment.startOrCloseDirMultiMode();
            });
            tvSort.setOnClickListener(v12 -> {
                DialogUtils.dismissViewDialog();
                fragment.showOrHideDirSortIcon();
            });
            tvAddOpt.setOnClickListener(v12 -> {
                DialogUtils.dismissViewDialog();
                fragment.showOrHideAddDirBtn();
            });
            tvSuiShouJi.setOnClickListener(v -> {
                DialogUtils.dismissViewDialog();
                // The flag is toggled by writing back the inverse of its current value, and the
                // directory list is then reloaded.
                PreferenceUtils.putBoolean2("sp_key_of_is_enable_sui_shou_ji",
                        !PreferenceUtils.getBoolean2("sp_key_of_is_enable_sui_shou_ji", false));
                fragment.getNoteDirs();
                // When the fragment's dirId is 123L, the open note list is also told to refresh
                // through EventBus.
                if (fragment.dirId == 123L) {
                    EventBus.getDefault().post(new UpdateNoteListEvent());
                }
            });
        }
        // Cancel here uses CloseDialogListener, while the per-directory dialog uses
        // DismissDialogListener.
        tvCancel.setOnClickListener(new CloseDialogListener(this));
        if (fragment.getZzBaseAct().isActVisible()) {
            DialogUtils.showViewDialog(fragment.getContext(), inflate, true, null);
        }
        return true;
    }
}
