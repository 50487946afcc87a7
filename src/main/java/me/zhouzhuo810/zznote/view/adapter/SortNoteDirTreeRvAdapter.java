/*
 * Feeds a multi-level folder tree to a node-based RecyclerView adapter, used to reorder or choose
 * note folders. Display settings are read from preferences into fields when the adapter is built.
 * These are font size and color, minimum row height, background alpha and picture, and night mode.
 * setNewInstance and the refresh methods read them again and then rebind rows, and the getters
 * hand the values to the code that binds rows. getItemType picks each row's type from the node's
 * class, except that the first row is always type 2. getChosenIds and hasChosenSubItem scan only
 * the flat list returned by getData().
 */
package me.zhouzhuo810.zznote.view.adapter;

import android.graphics.Color;
import android.text.TextUtils;

import app.calvaria.item.SortChildChildItem;
import app.calvaria.item.SortChildItem;
import app.calvaria.item.SortDirItem;
import app.calvaria.item.SortRootItem;

import com.chad.library.adapter.base.BaseNodeAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import com.chad.library.adapter.base.entity.node.BaseNode;

import java.util.ArrayList;
import java.util.List;

import me.zhouzhuo810.zznote.common.bean.NoteDirSortBean;
import me.zhouzhuo810.zznote.utils.ResourceUtils;
import me.zhouzhuo810.zznote.utils.DateTimeUtils;
import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;

public class SortNoteDirTreeRvAdapter extends BaseNodeAdapter {

    /**
     * Preference value, default 16. setNewInstance and refreshFontSize reload it; refreshSettings
     * does not.
     */
    private int fontSize;
    /**
     * Default 55. setNewInstance, refreshSettings and refreshFontSize all reload it.
     */
    private int minLineHeight;
    /**
     * Holds the result of DrawableUtils.getThemeIconColor(), not a count, and getLineCount returns
     * it unchanged.
     */
    private int lineCount;
    /**
     * Changed only through setSortMode. It starts false and no preference reload touches it.
     */
    private boolean sortMode;
    private boolean enableDirSort;
    private boolean enablePwd;
    /**
     * With automatic mode on it follows the clock; otherwise it follows the manual switch.
     * refreshColors reuses the stored value instead of working it out again.
     */
    private boolean nightMode;

    /**
     * 字体颜色
     */
    private int fontColor;

    /**
     * Alpha from 0 to 255, used by getBgColor. The default 153 is 60% opacity (153 / 255).
     */
    private int bgAlpha;
    private int bgAlphaNight;
    private boolean enableDirBg;
    /**
     * Comes from the night or day key, depending on nightMode at load time. hasDirBgPic treats
     * null or empty as no picture.
     */
    private String dirPicPath;
    /**
     * Null until setItemClickListener is called, so anyone who reads it must check for null.
     */
    private OnItemClickListener itemClickListener;

    /**
     * The same keys and defaults are repeated in setNewInstance and refreshSettings, so a change
     * here must be copied there.
     */
    public SortNoteDirTreeRvAdapter() {
        super();
        fontSize = PreferenceUtils.getIntOrDefault("sp_key_of_note_dir_font_size", 16);
        enableDirSort = PreferenceUtils.getBoolean("sp_key_of_is_enable_dir_sort", true);
        enablePwd = PreferenceUtils.getBoolean("sp_key_of_is_enable_pwd", false);
        // Automatic night mode defaults to on, so with no saved choice the clock decides.
        if (PreferenceUtils.getBoolean("sp_key_of_is_night_mode_auto", true)) {
            nightMode = DateTimeUtils.isNightTime();
        } else {
            nightMode = PreferenceUtils.getBoolean("sp_key_of_is_night_mode_hand", false);
        }
        // The resource colors are used only when no custom color has been saved for that mode.
        fontColor = nightMode
                ? PreferenceUtils.getIntOrDefault("sp_key_of_dir_custom_font_color_night", ResourceUtils.getResourceInt(2131099837))
                : PreferenceUtils.getIntOrDefault("sp_key_of_dir_custom_font_color", ResourceUtils.getResourceInt(2131099836));
        minLineHeight = PreferenceUtils.getIntOrDefault("sp_key_of_note_dir_min_line_height", 55);
        lineCount = DrawableUtils.getThemeIconColor();
        bgAlpha = PreferenceUtils.getIntOrDefault("sp_key_of_note_dir_bg_alpha", 153);
        bgAlphaNight = PreferenceUtils.getIntOrDefault("sp_key_of_note_dir_bg_alpha_night", 153);
        // Both the switch and the path use the key that nightMode selects, so they must be read
        // after nightMode is set.
        enableDirBg = PreferenceUtils.getBoolean(nightMode ? "sp_key_of_is_enable_dir_bg_night" : "sp_key_of_is_enable_dic_bg", false);
        dirPicPath = PreferenceUtils.getString(nightMode ? "sp_key_of_note_dir_pic_path_night" : "sp_key_of_note_dir_pic_path");
        addNodeProvider(new SortDirItem());
        addNodeProvider(new SortRootItem());
        addNodeProvider(new SortChildItem());
        addNodeProvider(new SortChildChildItem());
        // getChildClickIds runs inside the constructor, so an override in a subclass runs before
        // that subclass's own fields are set.
        addChildClickViewIds(getChildClickIds());
    }

    public int[] getChildClickIds() {
        return new int[]{2131297861};
    }

    /**
     * Keeps the RGB and replaces the alpha with 180, about 71%. For example, 0xFF336699 becomes
     * 0xB4336699; the original alpha is dropped.
     */
    public int getTranslucentColor(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.argb(180, r, g, b);
    }

    /**
     * Like getTranslucentColor but uses the bgAlpha preference. With the default 153, 0xFFFF0000
     * becomes 0x99FF0000.
     */
    public int getBgColor(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.argb(bgAlpha, r, g, b);
    }

    /**
     * Night version using bgAlphaNight. The caller chooses between this and getBgColor.
     */
    public int getBgColorNight(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.argb(bgAlphaNight, r, g, b);
    }

    /**
     * Collects the ids of chosen top-level and child folders, in getData() order; child-child
     * nodes are never collected. It returns null, not an empty array, when nothing is chosen, so
     * callers must check for null.
     */
    public long[] getChosenIds() {
        List<Long> list = new ArrayList<>();
        for (BaseNode baseNode : getData()) {
            if (baseNode instanceof NoteDirSortBean) {
                NoteDirSortBean noteDirSortBean = (NoteDirSortBean) baseNode;
                if (noteDirSortBean.isChoose()) {
                    list.add(noteDirSortBean.getId());
                }
            } else if (baseNode instanceof NoteDirSortBean.NoteDirSortChildBean) {
                NoteDirSortBean.NoteDirSortChildBean childBean = (NoteDirSortBean.NoteDirSortChildBean) baseNode;
                if (childBean.isChoose()) {
                    list.add(childBean.getId());
                }
            }
        }

        if (list.size() == 0) {
            return null;
        }

        // Unboxes into a primitive array, keeping the same order.
        long[] ids = new long[list.size()];
        for (int i = 0; i < list.size(); i++) {
            ids[i] = list.get(i);
        }
        return ids;
    }

    public int getMinLineHeight() {
        return minLineHeight;
    }

    public OnItemClickListener getItemClickListener() {
        return itemClickListener;
    }

    public int getLineCount() {
        return lineCount;
    }

    public int getFontColor() {
        return fontColor;
    }

    public int getFontSize() {
        return fontSize;
    }

    /**
     * True only when the switch is on and the path is neither null nor empty.
     */
    public boolean hasDirBgPic() {
        return enableDirBg && !TextUtils.isEmpty(dirPicPath);
    }

    /**
     * True if a chosen top-level folder has sub-items but no sub-sub-items, or a chosen child
     * folder has sub-items. It stops at the first match and ignores nodes of any other class.
     */
    public boolean hasChosenSubItem() {
        for (BaseNode baseNode : getData()) {
            if (baseNode instanceof NoteDirSortBean) {
                NoteDirSortBean noteDirSortBean = (NoteDirSortBean) baseNode;
                if (noteDirSortBean.isChoose() && noteDirSortBean.hasSubItem() && !noteDirSortBean.hasSubSubItem()) {
                    return true;
                }
            }

            if (baseNode instanceof NoteDirSortBean.NoteDirSortChildBean) {
                NoteDirSortBean.NoteDirSortChildBean childBean = (NoteDirSortBean.NoteDirSortChildBean) baseNode;
                if (childBean.isChoose() && childBean.hasSubItem()) {
                    return true;
                }
            }

        }
        return false;
    }

    public boolean isSortMode() {
        return sortMode;
    }

    public boolean isEnableDirSort() {
        return enableDirSort;
    }

    public boolean isNightMode() {
        return nightMode;
    }

    public boolean isEnablePwd() {
        return enablePwd;
    }

    public void setSortMode(boolean sortMode) {
        this.sortMode = sortMode;
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Reads every setting again before passing the new list to the superclass, so rows bound
     * during that call already use current preferences.
     */
    @Override
    public void setNewInstance(List data) {
        fontSize = PreferenceUtils.getIntOrDefault("sp_key_of_note_dir_font_size", 16);
        enableDirSort = PreferenceUtils.getBoolean("sp_key_of_is_enable_dir_sort", true);
        enablePwd = PreferenceUtils.getBoolean("sp_key_of_is_enable_pwd", false);
        if (PreferenceUtils.getBoolean("sp_key_of_is_night_mode_auto", true)) {
            nightMode = DateTimeUtils.isNightTime();
        } else {
            nightMode = PreferenceUtils.getBoolean("sp_key_of_is_night_mode_hand", false);
        }
        fontColor = nightMode
                ? PreferenceUtils.getIntOrDefault("sp_key_of_dir_custom_font_color_night", ResourceUtils.getResourceInt(2131099837))
                : PreferenceUtils.getIntOrDefault("sp_key_of_dir_custom_font_color", ResourceUtils.getResourceInt(2131099836));
        minLineHeight = PreferenceUtils.getIntOrDefault("sp_key_of_note_dir_min_line_height", 55);
        lineCount = DrawableUtils.getThemeIconColor();
        enableDirBg = PreferenceUtils.getBoolean(nightMode ? "sp_key_of_is_enable_dir_bg_night" : "sp_key_of_is_enable_dic_bg", false);
        dirPicPath = PreferenceUtils.getString(nightMode ? "sp_key_of_note_dir_pic_path_night" : "sp_key_of_note_dir_pic_path");
        bgAlpha = PreferenceUtils.getIntOrDefault("sp_key_of_note_dir_bg_alpha", 153);
        bgAlphaNight = PreferenceUtils.getIntOrDefault("sp_key_of_note_dir_bg_alpha_night", 153);
        super.setNewInstance(data);
    }

    /**
     * Works out night mode again and reloads everything that depends on it, then rebinds all rows.
     * fontSize, enableDirSort and enablePwd are not reloaded here.
     */
    public void refreshSettings() {
        if (PreferenceUtils.getBoolean("sp_key_of_is_night_mode_auto", true)) {
            nightMode = DateTimeUtils.isNightTime();
        } else {
            nightMode = PreferenceUtils.getBoolean("sp_key_of_is_night_mode_hand", false);
        }
        fontColor = nightMode
                ? PreferenceUtils.getIntOrDefault("sp_key_of_dir_custom_font_color_night", ResourceUtils.getResourceInt(2131099837))
                : PreferenceUtils.getIntOrDefault("sp_key_of_dir_custom_font_color", ResourceUtils.getResourceInt(2131099836));
        minLineHeight = PreferenceUtils.getIntOrDefault("sp_key_of_note_dir_min_line_height", 55);
        lineCount = DrawableUtils.getThemeIconColor();
        enableDirBg = PreferenceUtils.getBoolean(nightMode ? "sp_key_of_is_enable_dir_bg_night" : "sp_key_of_is_enable_dic_bg", false);
        dirPicPath = PreferenceUtils.getString(nightMode ? "sp_key_of_note_dir_pic_path_night" : "sp_key_of_note_dir_pic_path");
        bgAlpha = PreferenceUtils.getIntOrDefault("sp_key_of_note_dir_bg_alpha", 153);
        bgAlphaNight = PreferenceUtils.getIntOrDefault("sp_key_of_note_dir_bg_alpha_night", 153);
        notifyDataSetChanged();
    }

    /**
     * Reloads only the font and theme colors, using the stored nightMode, so a switch between day
     * and night since the last reload is not seen. refreshSettings covers that case.
     */
    public void refreshColors() {
        fontColor = nightMode
                ? PreferenceUtils.getIntOrDefault("sp_key_of_dir_custom_font_color_night", ResourceUtils.getResourceInt(2131099837))
                : PreferenceUtils.getIntOrDefault("sp_key_of_dir_custom_font_color", ResourceUtils.getResourceInt(2131099836));
        lineCount = DrawableUtils.getThemeIconColor();
        notifyDataSetChanged();
    }

    /**
     * Reloads text size and minimum row height, then rebinds every row.
     */
    public void refreshFontSize() {
        fontSize = PreferenceUtils.getIntOrDefault("sp_key_of_note_dir_font_size", 16);
        minLineHeight = PreferenceUtils.getIntOrDefault("sp_key_of_note_dir_min_line_height", 55);
        notifyDataSetChanged();
    }

    /**
     * Position 0 is always type 2 whatever its class, so a NoteDirSortBean there still gets 2.
     * Other rows map NoteDirSortBean to 0, child to 1, child-child to 3 and anything else to -1.
     * The cast to BaseNode comes before the position check, so every entry must be a BaseNode.
     */
    @Override
    protected int getItemType(List data, int position) {
        BaseNode node = (BaseNode) data.get(position);
        if (position == 0) {
            return 2;
        }

        if (node instanceof NoteDirSortBean) {
            return 0;
        }

        if (node instanceof NoteDirSortBean.NoteDirSortChildBean) {
            return 1;
        }

        if (node instanceof NoteDirSortBean.NoteDirSortChildChildBean) {
            return 3;
        }

        return -1;
    }

    /**
     * Row click callback taking the holder and position. This adapter only stores it; whoever
     * reads getItemClickListener invokes it.
     */
    public interface OnItemClickListener {
        void onItemClick(BaseViewHolder holder, int position);
    }
}
