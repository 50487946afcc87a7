/*
 * Pairs a sort position with an integer table-action code and turns that code into a localized
 * label. The codes are declared as constants from 0 to 42, and getName switches on the current
 * code to pick a string resource through ResourceUtils. Both fields are mutable, so the label
 * always reflects the code most recently set, and the order is only carried along for whoever
 * arranges the entries. A code with no matching case falls back to the edit label.
 */
package me.zhouzhuo810.zznote.common.bean;

import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.R;

/**
 * Instances are plain mutable pairs with no equals or hashCode override, so two entries with the
 * same order and code are still distinct objects.
 */
public class TableFunctionEntity {

    /**
     * Sort position, stored and returned exactly as given; nothing in the class compares or
     * adjusts it, so ordering a list of entries is left to whoever reads getOrder.
     */
    private int order;//排序
    /**
     * Holds one of the TABLE_FUNCTION_CODE_ values below; it decides which label getName returns
     * and can change after construction through setFunctionCode.
     */
    private int functionCode;

    /**
     * The codes run consecutively from 0 to 42 with no gaps or repeats, and each has its own case
     * in getName. A new code needs both a fresh value, such as 43, and a matching case, or getName
     * will show it with the edit label.
     */
    public static final int TABLE_FUNCTION_CODE_EDIT_CONTENT = 0;
    public static final int TABLE_FUNCTION_CODE_BOLD = 1;
    public static final int TABLE_FUNCTION_CODE_ITALIC = 2;
    public static final int TABLE_FUNCTION_CODE_BIG_FONT = 3;
    public static final int TABLE_FUNCTION_CODE_SMALL_FONT = 4;
    public static final int TABLE_FUNCTION_CODE_TEXT_COLOR = 5;
    public static final int TABLE_FUNCTION_CODE_BG_COLOR = 6;
    public static final int TABLE_FUNCTION_CODE_INSERT_ROW_TOP = 7;
    public static final int TABLE_FUNCTION_CODE_INSERT_ROW_BOTTOM = 8;
    public static final int TABLE_FUNCTION_CODE_INSERT_COL_LEFT = 9;
    public static final int TABLE_FUNCTION_CODE_INSERT_COL_RIGHT = 10;
    public static final int TABLE_FUNCTION_CODE_DEL_ROW = 11;
    public static final int TABLE_FUNCTION_CODE_DEL_COL = 12;
    public static final int TABLE_FUNCTION_CODE_COPY_FORMAT = 13;
    public static final int TABLE_FUNCTION_CODE_PASTE_FORMAT = 14;
    public static final int TABLE_FUNCTION_CODE_COPY_CONTENT = 15;
    public static final int TABLE_FUNCTION_CODE_PASTE_CONTENT = 16;
    public static final int TABLE_FUNCTION_CODE_BOLD_ROW = 17;
    public static final int TABLE_FUNCTION_CODE_BOLD_COL = 18;
    public static final int TABLE_FUNCTION_CODE_PASTE_FORMAT_ROW = 19;
    public static final int TABLE_FUNCTION_CODE_PASTE_FORMAT_COL = 20;
    public static final int TABLE_FUNCTION_CODE_EMPTY_CONTENT = 21;
    public static final int TABLE_FUNCTION_CODE_BORDER_BIG = 22;
    public static final int TABLE_FUNCTION_CODE_BORDER_SMALL = 23;
    public static final int TABLE_FUNCTION_CODE_BORDER_COLOR = 24;
    public static final int TABLE_FUNCTION_CODE_ALIGN_LEFT = 25;
    public static final int TABLE_FUNCTION_CODE_ALIGN_CENTER = 26;
    public static final int TABLE_FUNCTION_CODE_ALIGN_RIGHT = 27;
    public static final int TABLE_FUNCTION_CODE_BORDER_COLOR_SINGLE = 28;
    public static final int TABLE_FUNCTION_CODE_ALIGN_LEFT_TOP = 29;
    public static final int TABLE_FUNCTION_CODE_ALIGN_LEFT_BOTTOM = 30;
    public static final int TABLE_FUNCTION_CODE_ALIGN_RIGHT_TOP = 31;
    public static final int TABLE_FUNCTION_CODE_ALIGN_RIGHT_BOTTOM = 32;
    public static final int TABLE_FUNCTION_CODE_BIG_PADDING = 33;
    public static final int TABLE_FUNCTION_CODE_SMALL_PADDING = 34;
    public static final int TABLE_FUNCTION_CODE_BIG_PADDING_ALL = 35;
    public static final int TABLE_FUNCTION_CODE_SMALL_PADDING_ALL = 36;
    public static final int TABLE_FUNCTION_CODE_ALIGN_CENTER_TOP = 37;
    public static final int TABLE_FUNCTION_CODE_ALIGN_CENTER_BOTTOM = 38;
    public static final int TABLE_FUNCTION_CODE_COPY_FORMAT_ALL = 39;
    public static final int TABLE_FUNCTION_CODE_COPY_ALL_CONTENT = 40;
    public static final int TABLE_FUNCTION_CODE_SAVE_TO_ALBUM = 41;
    public static final int TABLE_FUNCTION_CODE_CUT_CONTENT = 42;

    /**
     * Accepts any int for either argument without checking; a code outside 0 to 42 is kept as is
     * and only affects getName, which then falls back to the edit label.
     */
    public TableFunctionEntity(int order, int functionCode) {
        this.order = order;
        this.functionCode = functionCode;
    }

    public int getFunctionCode() {
        return functionCode;
    }

    /**
     * Looks the label up through ResourceUtils on every call instead of caching it, so the text
     * follows the current code and the resources in effect at call time.
     */
    public String getName(){
        // Cases match by value, so their order here differing from the numeric order of the
        // constants has no effect. For example, code 26 hits the ALIGN_CENTER case and yields
        // R.string.table_align_center, while code 41 yields R.string.save_to_local_albums, the one
        // label whose resource name lacks the table_ prefix.
        switch (functionCode){
            case TABLE_FUNCTION_CODE_BIG_PADDING:
                return ResourceUtils.getString(R.string.table_big_padding);

            case TABLE_FUNCTION_CODE_BOLD:
                return ResourceUtils.getString(R.string.table_bold);

            case TABLE_FUNCTION_CODE_BOLD_COL:
                return ResourceUtils.getString(R.string.table_bold_col);

            case TABLE_FUNCTION_CODE_ITALIC:
                return ResourceUtils.getString(R.string.table_hei_ti);

            case TABLE_FUNCTION_CODE_BG_COLOR:
                return ResourceUtils.getString(R.string.table_bg_color);

            case TABLE_FUNCTION_CODE_TEXT_COLOR:
                return ResourceUtils.getString(R.string.table_text_color);

            case TABLE_FUNCTION_CODE_COPY_FORMAT:
                return ResourceUtils.getString(R.string.table_copy_format);

            case TABLE_FUNCTION_CODE_COPY_CONTENT:
                return ResourceUtils.getString(R.string.table_copy_content);

            case TABLE_FUNCTION_CODE_EMPTY_CONTENT:
                return ResourceUtils.getString(R.string.table_empty_content);

            case TABLE_FUNCTION_CODE_BIG_FONT:
                return ResourceUtils.getString(R.string.table_big_font);

            case TABLE_FUNCTION_CODE_BORDER_BIG:
                return ResourceUtils.getString(R.string.table_big_border);

            case TABLE_FUNCTION_CODE_BORDER_SMALL:
                return ResourceUtils.getString(R.string.table_small_border);

            case TABLE_FUNCTION_CODE_BORDER_COLOR:
                return ResourceUtils.getString(R.string.table_border_color);

            case TABLE_FUNCTION_CODE_EDIT_CONTENT:
                return ResourceUtils.getString(R.string.table_edit);

            case TABLE_FUNCTION_CODE_ALIGN_LEFT:
                return ResourceUtils.getString(R.string.table_align_left);

            case TABLE_FUNCTION_CODE_ALIGN_CENTER:
                return ResourceUtils.getString(R.string.table_align_center);

            case TABLE_FUNCTION_CODE_ALIGN_RIGHT:
                return ResourceUtils.getString(R.string.table_align_right);

            case TABLE_FUNCTION_CODE_BORDER_COLOR_SINGLE:
                return ResourceUtils.getString(R.string.table_color_single);

            case TABLE_FUNCTION_CODE_COPY_FORMAT_ALL:
                return ResourceUtils.getString(R.string.table_copy_all_format);

            case TABLE_FUNCTION_CODE_COPY_ALL_CONTENT:
                return ResourceUtils.getString(R.string.table_copy_all_content);

            case TABLE_FUNCTION_CODE_ALIGN_CENTER_BOTTOM:
                return ResourceUtils.getString(R.string.table_center_bottom);

            case TABLE_FUNCTION_CODE_ALIGN_CENTER_TOP:
                return ResourceUtils.getString(R.string.table_center_top);

            case TABLE_FUNCTION_CODE_ALIGN_LEFT_BOTTOM:
                return ResourceUtils.getString(R.string.table_left_bottom);

            case TABLE_FUNCTION_CODE_ALIGN_LEFT_TOP:
                return ResourceUtils.getString(R.string.table_left_top);

            case TABLE_FUNCTION_CODE_ALIGN_RIGHT_TOP:
                return ResourceUtils.getString(R.string.table_right_top);

            case TABLE_FUNCTION_CODE_ALIGN_RIGHT_BOTTOM:
                return ResourceUtils.getString(R.string.table_right_bottom);

            case TABLE_FUNCTION_CODE_DEL_COL:
                return ResourceUtils.getString(R.string.table_del_col);

            case TABLE_FUNCTION_CODE_DEL_ROW:
                return ResourceUtils.getString(R.string.table_del_row);

            case TABLE_FUNCTION_CODE_BOLD_ROW:
                return ResourceUtils.getString(R.string.table_bold_row);

            case TABLE_FUNCTION_CODE_INSERT_COL_LEFT:
                return ResourceUtils.getString(R.string.table_add_col_before);

            case TABLE_FUNCTION_CODE_INSERT_COL_RIGHT:
                return ResourceUtils.getString(R.string.table_add_col_after);

            case TABLE_FUNCTION_CODE_INSERT_ROW_TOP:
                return ResourceUtils.getString(R.string.table_add_row_before);

            case TABLE_FUNCTION_CODE_INSERT_ROW_BOTTOM:
                return ResourceUtils.getString(R.string.table_add_row_after);

            case TABLE_FUNCTION_CODE_PASTE_CONTENT:
                return ResourceUtils.getString(R.string.table_paste_content);

            case TABLE_FUNCTION_CODE_PASTE_FORMAT:
                return ResourceUtils.getString(R.string.table_paste_format);

            case TABLE_FUNCTION_CODE_PASTE_FORMAT_COL:
                return ResourceUtils.getString(R.string.table_col_paste_format);

            case TABLE_FUNCTION_CODE_PASTE_FORMAT_ROW:
                return ResourceUtils.getString(R.string.table_row_paste_format);

            case TABLE_FUNCTION_CODE_SMALL_FONT:
                return ResourceUtils.getString(R.string.table_small_font);

            case TABLE_FUNCTION_CODE_SMALL_PADDING:
                return ResourceUtils.getString(R.string.table_small_padding);

            case TABLE_FUNCTION_CODE_SMALL_PADDING_ALL:
                return ResourceUtils.getString(R.string.table_small_padding_all);

            case TABLE_FUNCTION_CODE_BIG_PADDING_ALL:
                return ResourceUtils.getString(R.string.table_big_padding_all);
            case TABLE_FUNCTION_CODE_SAVE_TO_ALBUM:
                return ResourceUtils.getString(R.string.save_to_local_albums);
            case TABLE_FUNCTION_CODE_CUT_CONTENT:
                return ResourceUtils.getString(R.string.table_cut_content);

            // Reached only for codes outside 0 to 42, such as -1 or 43; such an entry shows the
            // same text as TABLE_FUNCTION_CODE_EDIT_CONTENT, so its label cannot be told apart
            // from code 0.
            default:
                return ResourceUtils.getString(R.string.table_edit);
        }
    }

    /**
     * Returns the stored sort position unchanged; the value has no bearing on the function code or
     * its label.
     */
    public int getOrder() {
        return order;
    }

    /**
     * Changing the code changes what the next getName call returns, while the order stays as it
     * was.
     */
    public void setFunctionCode(int functionCode) {
        this.functionCode = functionCode;
    }

    /**
     * Only stores the new position; any list already holding this entry is not resorted here.
     */
    public void setOrder(int order) {
        this.order = order;
    }
}
