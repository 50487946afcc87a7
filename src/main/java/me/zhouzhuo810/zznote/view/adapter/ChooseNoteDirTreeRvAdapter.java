/*
 * Shows notebook folders as a tree and answers which folder the user has marked as chosen. The
 * tree has a root row at position 0 plus three nested directory depths, and each of the four
 * levels is bound by its own registered item provider. getItemType maps a node's class to the
 * matching view type. The theme fields pwdEnabled, nightMode and textColor are shared state: they
 * are computed when the adapter is built and recomputed in setNewInstance before the new list
 * reaches the base class. The three lookup methods walk the same flat data list and differ only in
 * what they return and in their fallback.
 */
package me.zhouzhuo810.zznote.view.adapter;

import app.calvaria.item.NoteDirChildChildItem;
import app.calvaria.item.NoteDirChildItem;
import app.calvaria.item.NoteDirItem;
import app.calvaria.item.NoteDirRootItem;

import com.chad.library.adapter.base.BaseNodeAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import com.chad.library.adapter.base.entity.node.BaseNode;

import java.util.List;

import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.common.bean.ChooseNoteDir;
import me.zhouzhuo810.zznote.common.bean.ChooseNoteDir.ChooseNoteChildChildDir;
import me.zhouzhuo810.zznote.common.bean.ChooseNoteDir.ChooseNoteChildDir;
import me.zhouzhuo810.zznote.utils.DateTimeUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;

/**
 * Tree adapter for picking a notebook; theme flags are read from preferences at construction and
 * again on every setNewInstance call so rows match the current settings.
 */
public class ChooseNoteDirTreeRvAdapter extends BaseNodeAdapter {

    /**
     * Field initializers run before the constructor body, so the password flag is already set when
     * the night-mode branch below runs; it is false when the preference is absent.
     */
    private boolean pwdEnabled = PreferenceUtils.getBoolean("sp_key_of_is_enable_pwd", false);
    private boolean nightMode;
    private int textColor;

    public ChooseNoteDirTreeRvAdapter() {
        // With automatic night mode on, which is the default when the key is missing, the clock
        // decides; otherwise the manual toggle decides, defaulting to day.
        if (PreferenceUtils.getBoolean("sp_key_of_is_night_mode_auto", true)) {
            nightMode = DateTimeUtils.isNightTime();
        } else {
            nightMode = PreferenceUtils.getBoolean("sp_key_of_is_night_mode_hand", false);
        }
        // Resolved once into a color int: half-opaque white at night and half-opaque black by day.
        textColor = ResourceUtils.getColor(nightMode ? R.color.colorWhite50 : R.color.colorBlack50);

        // Registration order matters: the four item providers are added root first, then the three
        // directory depths, matching view types 0 to 3 returned by getItemType.
        addNodeProvider(new NoteDirRootItem());
        addNodeProvider(new NoteDirItem());
        addNodeProvider(new NoteDirChildItem());
        addNodeProvider(new NoteDirChildChildItem());
        addChildClickViewIds(getChildClickIds());
    }

    /**
     * An empty array, so this adapter registers no child view ids for click events.
     */
    public int[] getChildClickIds() {
        return new int[]{};
    }

    /**
     * 获取当前选中的笔记本id
     */
    public long getChoosedDirId() {
        // Walks the flat node list in order and returns the id of the first node of any of the
        // three directory classes whose chosen flag is set. If several are flagged, the earliest
        // wins. Nodes of other classes, such as the root row, are skipped, and a null list or no
        // match falls through to the default id.
        if (getData() != null) {
            List<BaseNode> baseItems = getData();
            for (BaseNode node : baseItems) {
                if (node instanceof ChooseNoteDir) {
                    ChooseNoteDir item = (ChooseNoteDir) node;
                    if (item.isChoosed()) {
                        return item.getId();
                    }
                } else if (node instanceof ChooseNoteChildDir) {
                    ChooseNoteChildDir item = (ChooseNoteChildDir) node;
                    if (item.isChoosed()) {
                        return item.getId();
                    }
                } else if (node instanceof ChooseNoteChildChildDir) {
                    ChooseNoteChildChildDir item = (ChooseNoteChildChildDir) node;
                    if (item.isChoosed()) {
                        return item.getId();
                    }
                }
            }
        }
        // 未选中任何笔记本时的默认id
        return MyApplication.DEFAULT_DIR_ID;
    }

    /**
     * 获取当前选中的笔记本名
     */
    public String getChoosedDirName() {
        if (getData() != null) {
            List<BaseNode> baseItems = getData();
            for (BaseNode node : baseItems) {
                if (node instanceof ChooseNoteDir) {
                    ChooseNoteDir item = (ChooseNoteDir) node;
                    if (item.isChoosed()) {
                        return item.getName();
                    }
                } else if (node instanceof ChooseNoteChildDir) {
                    ChooseNoteChildDir item = (ChooseNoteChildDir) node;
                    if (item.isChoosed()) {
                        return item.getName();
                    }
                } else if (node instanceof ChooseNoteChildChildDir) {
                    ChooseNoteChildChildDir item = (ChooseNoteChildChildDir) node;
                    if (item.isChoosed()) {
                        return item.getName();
                    }
                }
            }
        }
        // When nothing is chosen, this falls back to the saved selected-folder name, or to the
        // localized all-notes label if that preference was never written.
        return PreferenceUtils.getString("sp_key_of_selected_dir_name", ResourceUtils.getString(R.string.all_notes));
    }

    /**
     * 获取当前选中的笔记本密码
     */
    public String getChoosedDirPassword() {
        // Same scan as getChoosedDirId. It returns null when no chosen folder is found, and
        // otherwise returns the chosen folder's own password as stored, which may itself be null
        // or empty.
        if (getData() != null) {
            List<BaseNode> baseItems = getData();
            for (BaseNode node : baseItems) {
                if (node instanceof ChooseNoteDir) {
                    ChooseNoteDir item = (ChooseNoteDir) node;
                    if (item.isChoosed()) {
                        return item.getPassword();
                    }
                } else if (node instanceof ChooseNoteChildDir) {
                    ChooseNoteChildDir item = (ChooseNoteChildDir) node;
                    if (item.isChoosed()) {
                        return item.getPassword();
                    }
                } else if (node instanceof ChooseNoteChildChildDir) {
                    ChooseNoteChildChildDir item = (ChooseNoteChildChildDir) node;
                    if (item.isChoosed()) {
                        return item.getPassword();
                    }
                }
            }
        }
        return null;
    }

    public int getTextColor() {
        return textColor;
    }

    public boolean isNightMode() {
        return nightMode;
    }

    public boolean isPwdEnabled() {
        return pwdEnabled;
    }

    @Override
    public void setNewInstance(List<BaseNode> newData) {
        // Re-reads the same three settings as the constructor, so replacing the data also picks up
        // a theme or password setting changed since construction.
        pwdEnabled = PreferenceUtils.getBoolean("sp_key_of_is_enable_pwd", false);
        if (PreferenceUtils.getBoolean("sp_key_of_is_night_mode_auto", true)) {
            nightMode = DateTimeUtils.isNightTime();
        } else {
            nightMode = PreferenceUtils.getBoolean("sp_key_of_is_night_mode_hand", false);
        }
        textColor = ResourceUtils.getColor(nightMode ? R.color.colorWhite50 : R.color.colorBlack50);
        // Called last, so the rows rebuilt for newData are bound with the refreshed fields.
        super.setNewInstance(newData);
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is answered as view type 0 directly, without looking at the node there; other
        // positions go through the base class, which reaches getItemType.
        if (position == 0) {
            return 0;
        }
        return super.getItemViewType(position);
    }

    @Override
    protected int getItemType(List<? extends BaseNode> data, int position) {
        // The position test comes first, so whatever node sits at index 0 gets the root type 0.
        // For example, a ChooseNoteDir at index 0 gives 0, while the same object at index 3 gives
        // 1.
        BaseNode node = data.get(position);
        if (position == 0) {
            return 0;
        } else if (node instanceof ChooseNoteDir) {
            return 1;
        } else if (node instanceof ChooseNoteChildDir) {
            return 2;
        } else if (node instanceof ChooseNoteChildChildDir) {
            return 3;
        }
        // Any other node class past index 0 gets -1, a type for which none of the four providers
        // was registered.
        return -1;
    }
}
