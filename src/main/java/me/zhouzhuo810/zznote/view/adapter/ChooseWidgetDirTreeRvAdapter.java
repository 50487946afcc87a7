/*
 * Renders a folder tree for choosing a widget's folder: a root row at position 0 plus three
 * directory depths, each bound by its own provider. Unlike the other tree adapters, it has no
 * lookup for the chosen folder. It keeps only the theme state pwdEnabled, nightMode and textColor.
 * That state can be refreshed in two ways: by refreshTheme, which rebinds the current rows, or by
 * setNewInstance, before new data is applied.
 */
package me.zhouzhuo810.zznote.view.adapter;

import app.calvaria.item.ChooseChildDirItem;
import app.calvaria.item.ChooseDirItem;
import app.calvaria.item.WidgetDirChildChildItem;
import app.calvaria.item.WidgetDirRootItem;

import com.chad.library.adapter.base.BaseNodeAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import com.chad.library.adapter.base.entity.node.BaseNode;

import java.util.List;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.ChooseNoteDir;
import me.zhouzhuo810.zznote.common.bean.ChooseNoteDir.ChooseNoteChildChildDir;
import me.zhouzhuo810.zznote.common.bean.ChooseNoteDir.ChooseNoteChildDir;
import me.zhouzhuo810.zznote.utils.ResourceUtils;
import me.zhouzhuo810.zznote.utils.DateTimeUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;

public class ChooseWidgetDirTreeRvAdapter extends BaseNodeAdapter {

    /**
     * Read when the object is constructed; false if the preference is missing.
     */
    private boolean pwdEnabled = PreferenceUtils.getBoolean("sp_key_of_is_enable_pwd", false);
    private boolean nightMode;
    private int textColor;

    public ChooseWidgetDirTreeRvAdapter() {
        // Automatic mode, default true, uses the current time; otherwise the manual night switch
        // decides, default false.
        if (PreferenceUtils.getBoolean("sp_key_of_is_night_mode_auto", true)) {
            nightMode = DateTimeUtils.isNightTime();
        } else {
            nightMode = PreferenceUtils.getBoolean("sp_key_of_is_night_mode_hand", false);
        }
        textColor = ResourceUtils.getColor(nightMode ? R.color.colorWhite50 : R.color.colorBlack50);

        // Order follows view types 0 to 3 from getItemType: root, directory, child, grandchild.
        addNodeProvider(new WidgetDirRootItem());
        addNodeProvider(new ChooseDirItem());
        addNodeProvider(new ChooseChildDirItem());
        addNodeProvider(new WidgetDirChildChildItem());
        addChildClickViewIds(getChildClickIds());
    }

    /**
     * No child view is registered for clicks here.
     */
    public int[] getChildClickIds() {
        return new int[]{};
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

    /**
     * Recomputes the same three values as the constructor without touching the data.
     * notifyDataSetChanged then rebinds every row so each picks up the new colors.
     */
    public void refreshTheme() {
        pwdEnabled = PreferenceUtils.getBoolean("sp_key_of_is_enable_pwd", false);
        if (PreferenceUtils.getBoolean("sp_key_of_is_night_mode_auto", true)) {
            nightMode = DateTimeUtils.isNightTime();
        } else {
            nightMode = PreferenceUtils.getBoolean("sp_key_of_is_night_mode_hand", false);
        }
        textColor = ResourceUtils.getColor(nightMode ? R.color.colorWhite50 : R.color.colorBlack50);
        notifyDataSetChanged();
    }

    @Override
    public void setNewInstance(List<BaseNode> newData) {
        pwdEnabled = PreferenceUtils.getBoolean("sp_key_of_is_enable_pwd", false);
        if (PreferenceUtils.getBoolean("sp_key_of_is_night_mode_auto", true)) {
            nightMode = DateTimeUtils.isNightTime();
        } else {
            nightMode = PreferenceUtils.getBoolean("sp_key_of_is_night_mode_hand", false);
        }
        textColor = ResourceUtils.getColor(nightMode ? R.color.colorWhite50 : R.color.colorBlack50);
        // Called after the refresh, so rows bound for newData use the current settings.
        super.setNewInstance(newData);
    }

    @Override
    protected int getItemType(List<? extends BaseNode> data, int position) {
        BaseNode node = data.get(position);
        // Index 0 is type 0 whatever its class. Later nodes map by class to 1, 2 or 3, and any
        // other class maps to -1.
        if (position == 0) {
            return 0;
        } else if (node instanceof ChooseNoteDir) {
            return 1;
        } else if (node instanceof ChooseNoteChildDir) {
            return 2;
        } else if (node instanceof ChooseNoteChildChildDir) {
            return 3;
        }
        return -1;
    }
}
