/*
 * Displays a folder tree for choosing a target and reports the chosen folder's id, name, password
 * and depth. The tree has a root row followed by directories at three depths. Rows are rendered by
 * four registered providers, picked per row by the view type getItemType derives from the node's
 * class. pwdEnabled, nightMode and textColor are computed in the constructor and again in
 * setNewInstance before the data is passed on, and are read back through getters. All four lookups
 * scan the same flat node list and stop at the first node marked chosen.
 */
package me.zhouzhuo810.zznote.view.adapter;

import app.calvaria.item.TopDirChildChildItem;
import app.calvaria.item.TopDirChildItem;
import app.calvaria.item.TopDirItem;
import app.calvaria.item.TopDirRootItem;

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
 * Same as the note-directory tree but registers the Top items and a clickable checkbox area, and
 * can also report the chosen depth.
 */
public class ChooseTopDirTreeRvAdapter extends BaseNodeAdapter {

    /**
     * Set before the constructor body runs; false when the password preference has never been
     * stored.
     */
    private boolean pwdEnabled = PreferenceUtils.getBoolean("sp_key_of_is_enable_pwd", false);
    private boolean nightMode;
    private int textColor;

    public ChooseTopDirTreeRvAdapter() {
        // Automatic night mode, on by default, follows the time of day; turning it off hands the
        // decision to the manual switch, which defaults to day.
        if (PreferenceUtils.getBoolean("sp_key_of_is_night_mode_auto", true)) {
            nightMode = DateTimeUtils.isNightTime();
        } else {
            nightMode = PreferenceUtils.getBoolean("sp_key_of_is_night_mode_hand", false);
        }
        // Resolved once into a color int: 50% white at night, 50% black by day.
        textColor = ResourceUtils.getColor(nightMode ? R.color.colorWhite50 : R.color.colorBlack50);

        // Provider order matches view types 0 to 3 from getItemType: root, then the three directory depths.
        addNodeProvider(new TopDirRootItem());
        addNodeProvider(new TopDirItem());
        addNodeProvider(new TopDirChildItem());
        addNodeProvider(new TopDirChildChildItem());
        addChildClickViewIds(getChildClickIds());
    }

    public int[] getChildClickIds() {
        // The checkbox area is registered as a child click target, so a folder with sub-folders
        // can be chosen there while a tap on the row expands or collapses it.
        return new int[]{R.id.id_645};
    }

    /**
     * 获取当前选中的笔记本id
     */
    public long getChoosedDirId() {
        // Scans nodes in list order and returns the id of the first chosen directory at any depth.
        // The root row and other classes are ignored, and a null list or no match falls through to
        // the default id.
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
        // Used when no chosen node exists: the stored selected-folder name, or else the localized
        // all-notes label.
        return PreferenceUtils.getString("sp_key_of_selected_dir_name", ResourceUtils.getString(R.string.all_notes));
    }

    /**
     * 获取当前选中的笔记本密码
     */
    public String getChoosedDirPassword() {
        // Mirrors the id scan. Null means no chosen folder was found; a found folder's password is
        // returned unchanged and may be null.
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

    /**
     * 获取当前选中的笔记本层级
     */
    public int getChoosedDirLevel() {
        // Depth 1 for ChooseNoteDir, 2 for a child, 3 for a grandchild, matching view types 1 to 3
        // in getItemType.
        if (getData() != null) {
            List<BaseNode> baseItems = getData();
            for (BaseNode node : baseItems) {
                if (node instanceof ChooseNoteDir) {
                    ChooseNoteDir item = (ChooseNoteDir) node;
                    if (item.isChoosed()) {
                        return 1;
                    }
                } else if (node instanceof ChooseNoteChildDir) {
                    ChooseNoteChildDir item = (ChooseNoteChildDir) node;
                    if (item.isChoosed()) {
                        return 2;
                    }
                } else if (node instanceof ChooseNoteChildChildDir) {
                    ChooseNoteChildChildDir item = (ChooseNoteChildChildDir) node;
                    if (item.isChoosed()) {
                        return 3;
                    }
                }
            }
        }
        // Nothing chosen, or no data, also yields 1, the same value a chosen top-level directory
        // gives.
        return 1;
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
        // Refreshed on each data replacement, so a settings change made while the screen is open
        // takes effect the next time the tree is reloaded.
        pwdEnabled = PreferenceUtils.getBoolean("sp_key_of_is_enable_pwd", false);
        if (PreferenceUtils.getBoolean("sp_key_of_is_night_mode_auto", true)) {
            nightMode = DateTimeUtils.isNightTime();
        } else {
            nightMode = PreferenceUtils.getBoolean("sp_key_of_is_night_mode_hand", false);
        }
        textColor = ResourceUtils.getColor(nightMode ? R.color.colorWhite50 : R.color.colorBlack50);
        // Last, so the rows rebuilt for newData see the updated theme fields.
        super.setNewInstance(newData);
    }

    @Override
    public int getItemViewType(int position) {
        // Unlike the note-directory tree, position 0 is not forced here; getItemType still maps it to 0.
        return super.getItemViewType(position);
    }

    @Override
    protected int getItemType(List<? extends BaseNode> data, int position) {
        // Index 0 is always type 0 whatever its class. From index 1 on, the class picks 1, 2 or 3;
        // for example, a ChooseNoteChildDir at index 4 gives 2.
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
        // Unmatched classes past index 0 return -1, which no registered provider handles.
        return -1;
    }
}
