/*
 * Describes one editor tool entry by a numeric function code, plus an order value and two enable
 * values. The icon and label are not read from fields: getDrawableId and getName switch on
 * functionCode each time they are called. Because of that, setFunctionCode changes both the icon
 * and the label at once. getName looks up the label under the preference key
 * sp_key_of_tool_text_header followed by the code, with a string resource as the fallback. Codes
 * that have no case, such as 16 or 35, get the icon and label of FUNCTION_CODE_TODO.
 */
package me.zhouzhuo810.zznote.common.bean;

import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;

public class FunctionEntity {

    private String name;
    private int drawableId;
    /**
     * Position value kept exactly as given. Nothing here checks its range or uniqueness, and
     * within this class only getOrder and setOrder touch it.
     */
    private int order;
    /**
     * Stored as passed to the constructor or setEnable. This class gives it no fixed set of
     * values, and none of its own logic reads it.
     */
    private int enable;
    /**
     * Set the same way as enable and kept independent of it. Nothing inside this class links the
     * two values.
     */
    private int enableText;
    /**
     * Selects both the icon and the label. It is meant to hold one of the FUNCTION_CODE constants
     * below, but any int is accepted, and unmatched values fall to the default branches.
     */
    private int functionCode;


    /**
     * Each value here matches the numeric suffix of a literal preference key in getName; for
     * example, 12 pairs with sp_key_of_tool_text_header12. The pairing is kept by hand, not
     * computed, so changing a value here does not change which key its case reads. These numbers
     * are independent of FunctionMarkdownEntity's numbering.
     */
    public static final int FUNCTION_CODE_TODO = 0;
    public static final int FUNCTION_CODE_UL = 1;
    public static final int FUNCTION_CODE_LI = 2;
    public static final int FUNCTION_CODE_TITLE = 3;
    public static final int FUNCTION_CODE_CHEHUI = 4;
    public static final int FUNCTION_CODE_FANCHEHUI = 5;
    public static final int FUNCTION_CODE_COPY = 6;
    public static final int FUNCTION_CODE_DELETE_LINE = 7;
    public static final int FUNCTION_CODE_SAVE_NOW = 8;
    public static final int FUNCTION_CODE_CHOOSE_COLOR = 9;
    public static final int FUNCTION_CODE_SLIDE_TOP = 10;
    public static final int FUNCTION_CODE_SLIDE_BOTTOM = 11;
    public static final int FUNCTION_CODE_INPUT_TIME = 12;
    public static final int FUNCTION_CODE_INPUT_ADDRESS = 13;
    public static final int FUNCTION_CODE_INSERT_IMAGE = 14;
    public static final int FUNCTION_CODE_FONT_COLOR = 15;
    /**
     * Value 16 is skipped, so no case in either switch matches it.
     */
    public static final int FUNCTION_CODE_VOICE_SPEAK = 17;
    public static final int FUNCTION_CODE_FAST_TAB = 18;
    public static final int FUNCTION_CODE_BOLD_FONT = 19;
    public static final int FUNCTION_CODE_INSERT_TABLE = 20;
    public static final int FUNCTION_CODE_FONT_SIZE = 21;
    public static final int FUNCTION_CODE_TEXT_BG = 22;
    public static final int FUNCTION_CODE_MIND_MAP = 23;
    public static final int FUNCTION_CODE_ALIGN_LEFT = 24;
    public static final int FUNCTION_CODE_ALIGN_CENTER = 25;
    public static final int FUNCTION_CODE_ALIGN_RIGHT = 26;
    public static final int FUNCTION_CODE_UNDERLINE = 27;
    public static final int FUNCTION_CODE_UP_MOVE = 28;
    public static final int FUNCTION_CODE_DOWN_MOVE = 29;
    public static final int FUNCTION_CODE_INSERT_QRCODE = 30;
    public static final int FUNCTION_CODE_EDIT_BG_PIC = 31;
    public static final int FUNCTION_CODE_FIND_AND_REPLACE = 32;
    public static final int FUNCTION_CODE_IMG_TO_TEXT = 33;
    public static final int FUNCTION_CODE_SET_ALARM = 34;
    /**
     * Value 35 is also skipped, and like 16 it resolves through the default branches.
     */
    public static final int FUNCTION_CODE_TEXT_ITALIC = 36;
    public static final int FUNCTION_CODE_TEXT_DELETE_LINE = 37;
    public static final int FUNCTION_CODE_REFORMAT = 38;
    public static final int FUNCTION_CODE_MOVE_TO_DIR = 39;
    public static final int FUNCTION_CODE_FAST_NO_TAB = 40;
    public static final int FUNCTION_CODE_PASTE = 41;
    public static final int FUNCTION_CODE_CHAR = 42;
    public static final int FUNCTION_CODE_GAP_LINE = 43;
    public static final int FUNCTION_CODE_LAST_NOTE = 44;
    public static final int FUNCTION_CODE_NEXT_NOTE = 45;
    public static final int FUNCTION_CODE_SEARCH_ONLY = 46;
    public static final int FUNCTION_CODE_SELECT_P = 47;
    public static final int FUNCTION_CODE_NAME_HELPER = 48;
    /**
     * Highest code in use. A new function needs a fresh value and a case in both getDrawableId and
     * getName, with a header key ending in that value.
     */
    public static final int FUNCTION_CODE_FORMAT_BRUSH = 49;

    /**
     * Sets the four values the getters depend on. name and drawableId keep their Java defaults of
     * null and 0, and functionCode is not checked against the constants.
     */
    public FunctionEntity(int order, int enable, int enableText, int functionCode) {
        this.order = order;
        this.enable = enable;
        this.enableText = enableText;
        this.functionCode = functionCode;
    }

    /**
     * Maps functionCode to a mipmap id through the switch on every call rather than returning a
     * stored id. For example, functionCode 21 matches FUNCTION_CODE_FONT_SIZE and returns
     * ic_editor_icon_zitiyangshi, while 16 matches no case and returns the same id as code 0.
     */
    public int getDrawableId() {
        switch (functionCode) {
            case FUNCTION_CODE_TODO:
                return R.mipmap.ic_editor_icon_daiban;
            case FUNCTION_CODE_UL:
                return R.mipmap.ic_editor_icon_liebiao;
            case FUNCTION_CODE_LI:
                return R.mipmap.ic_editor_icon_youxu;
            case FUNCTION_CODE_TITLE:
                return R.mipmap.ic_editor_icon_tabbar_biaotibiaoti;
            case FUNCTION_CODE_CHEHUI:
                return R.mipmap.ic_editor_icon_chehiu;
            case FUNCTION_CODE_FANCHEHUI:
                return R.mipmap.ic_editor_icon_fanchehiu;
            case FUNCTION_CODE_COPY:
                return R.mipmap.ic_editor_icon_fuzhi;
            case FUNCTION_CODE_DELETE_LINE:
                return R.mipmap.ic_editor_icon_del;
            case FUNCTION_CODE_SAVE_NOW:
                return R.mipmap.ic_editor_icon_save;
            case FUNCTION_CODE_CHOOSE_COLOR:
                return R.mipmap.ic_editor_icon_color;
            // The cases here are not in numeric order, since 12 and 13 come before 10 and 11. A
            // Java switch matches on values only, so this order has no effect on the result.
            case FUNCTION_CODE_INPUT_TIME:
                return R.mipmap.ic_editor_icon_shijian;
            case FUNCTION_CODE_INPUT_ADDRESS:
                return R.mipmap.ic_editor_icon_address;
            case FUNCTION_CODE_SLIDE_TOP:
                return R.mipmap.ic_editor_icon_ding;
            case FUNCTION_CODE_SLIDE_BOTTOM:
                return R.mipmap.ic_editor_icon_di;
            case FUNCTION_CODE_INSERT_IMAGE:
                return R.mipmap.ic_editor_icon_add_pic;
            case FUNCTION_CODE_FONT_COLOR:
                return R.mipmap.ic_editor_icon_tabbar_tupiantexita;
            case FUNCTION_CODE_BOLD_FONT:
                return R.mipmap.ic_editor_icon_jiacu;
            case FUNCTION_CODE_INSERT_TABLE:
                return R.mipmap.ic_custom_tool_biaoge;
            case FUNCTION_CODE_FAST_TAB:
                return R.mipmap.ic_editor_icon_shouxingkaitou;
            case FUNCTION_CODE_VOICE_SPEAK:
                return R.mipmap.ic_editor_icon_yuyinfangsong;
            case FUNCTION_CODE_FONT_SIZE:
                return R.mipmap.ic_editor_icon_zitiyangshi;
            case FUNCTION_CODE_TEXT_BG:
                return R.mipmap.ic_editor_icon_zitibeijing;
            case FUNCTION_CODE_MIND_MAP:
                return R.mipmap.ic_custom_tool_tuxing;
            case FUNCTION_CODE_ALIGN_LEFT:
                return R.mipmap.ic_editor_icon_zuo;
            case FUNCTION_CODE_ALIGN_CENTER:
                return R.mipmap.ic_editor_icon_zhong;
            case FUNCTION_CODE_ALIGN_RIGHT:
                return R.mipmap.ic_editor_icon_you;
            case FUNCTION_CODE_UNDERLINE:
                return R.mipmap.ic_editor_icon_plus_xiahuaxian;
            case FUNCTION_CODE_UP_MOVE:
                return R.mipmap.ic_editor_icon_plus_shangyi;
            case FUNCTION_CODE_DOWN_MOVE:
                return R.mipmap.ic_editor_icon_plus_xia_yi;
            case FUNCTION_CODE_INSERT_QRCODE:
                return R.mipmap.ic_custom_tool_erweima;
            case FUNCTION_CODE_EDIT_BG_PIC:
                return R.mipmap.ic_editor_icon_beijingtupian;
            case FUNCTION_CODE_FIND_AND_REPLACE:
                return R.mipmap.ic_editor_icon_tihuan2;
            case FUNCTION_CODE_IMG_TO_TEXT:
                return R.mipmap.ic_editor_icon_tupianzhuanwenzi1;
            case FUNCTION_CODE_SET_ALARM:
                return R.mipmap.ic_editor_icon_naozhong;
            case FUNCTION_CODE_TEXT_ITALIC:
                return R.mipmap.ic_editor_icon_xinxieti;
            case FUNCTION_CODE_TEXT_DELETE_LINE:
                return R.mipmap.ic_editor_icon_shanchuduanluo;
            case FUNCTION_CODE_REFORMAT:
                return R.mipmap.ic_editor_icon_tabbar_zhengqu;
            case FUNCTION_CODE_MOVE_TO_DIR:
                return R.mipmap.ic_editor_icon_yidongdaowenjian;
            case FUNCTION_CODE_FAST_NO_TAB:
                return R.mipmap.ic_editor_icon_shouxingtuitou;
            case FUNCTION_CODE_PASTE:
                return R.mipmap.ic_editor_icon_tabbar_paste;
            case FUNCTION_CODE_CHAR:
                return R.mipmap.ic_editor_icon_tabbar_fuhao;
            case FUNCTION_CODE_GAP_LINE:
                return R.mipmap.ic_editor_icon_feng;
            case FUNCTION_CODE_LAST_NOTE:
                return R.mipmap.ic_editor_icon_shangyibi;
            case FUNCTION_CODE_NEXT_NOTE:
                return R.mipmap.ic_editor_icon_xiayibi;
            case FUNCTION_CODE_SEARCH_ONLY:
                return R.mipmap.ic_editor_icon_rigntsearch;
            case FUNCTION_CODE_SELECT_P:
                return R.mipmap.ic_editor_icon_tabbar_xuan;
            case FUNCTION_CODE_NAME_HELPER:
                return R.mipmap.ic_editor_icon_book;
            case FUNCTION_CODE_FORMAT_BRUSH:
                return R.mipmap.ic_editor_icon_duplicate;
            // Any unmatched code, including negatives and the gaps 16 and 35, shows the
            // FUNCTION_CODE_TODO icon instead of throwing.
            default:
                return R.mipmap.ic_editor_icon_daiban;
        }
    }

    public void setDrawableId(int drawableId) {
        this.drawableId = drawableId;
    }

    /**
     * Returns the stored int unchanged; what its values mean is left to the code that sets it.
     */
    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public int getEnableText() {
        return enableText;
    }

    public void setEnableText(int enableText) {
        this.enableText = enableText;
    }

    /**
     * Returns the raw code, which may be a value with no constant. Compare it only with this
     * class's FUNCTION_CODE constants, because FunctionMarkdownEntity uses the same numbers for
     * other functions.
     */
    public int getFunctionCode() {
        return functionCode;
    }

    /**
     * Both getDrawableId and getName derive from this value, so calling this changes the icon and
     * label returned afterwards. order and the enable values are left as they were.
     */
    public void setFunctionCode(int functionCode) {
        this.functionCode = functionCode;
    }

    /**
     * Passes PreferenceUtils.getStringOrDefault a literal key made of sp_key_of_tool_text_header
     * plus the code, and a string resource as the default. For example, functionCode 12 reads
     * sp_key_of_tool_text_header12 with R.string.kuaijietime as the fallback.
     */
    public String getName() {
        switch (functionCode) {
            case FUNCTION_CODE_TODO:
                // Java evaluates both arguments first, so ResourceUtils.getString runs on every
                // call, even when the preference already holds a label.
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_text_header0", ResourceUtils.getString(R.string.daiban));
            case FUNCTION_CODE_UL:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_text_header1", ResourceUtils.getString(R.string.youxuliebiao));
            case FUNCTION_CODE_LI:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_text_header2", ResourceUtils.getString(R.string.wuxuliebiao));
            case FUNCTION_CODE_TITLE:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_text_header3", ResourceUtils.getString(R.string.biaoti));
            case FUNCTION_CODE_CHEHUI:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_text_header4", ResourceUtils.getString(R.string.chehui));
            case FUNCTION_CODE_FANCHEHUI:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_text_header5", ResourceUtils.getString(R.string.fanchehui));
            case FUNCTION_CODE_COPY:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_text_header6", ResourceUtils.getString(R.string.yijianfuzhi));
            case FUNCTION_CODE_DELETE_LINE:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_text_header7", ResourceUtils.getString(R.string.shanchuhang));
            case FUNCTION_CODE_SAVE_NOW:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_text_header8", ResourceUtils.getString(R.string.liji_baocun));
            case FUNCTION_CODE_CHOOSE_COLOR:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_text_header9", ResourceUtils.getString(R.string.yanseqiu));
            // As in getDrawableId, the cases are out of numeric order. Each literal key still ends
            // in its constant's value, for example 12 with header12 and 10 with header10.
            case FUNCTION_CODE_INPUT_TIME:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_text_header12", ResourceUtils.getString(R.string.kuaijietime));
            case FUNCTION_CODE_INPUT_ADDRESS:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_text_header13", ResourceUtils.getString(R.string.kuaijieaddress));
            case FUNCTION_CODE_SLIDE_TOP:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_text_header10", ResourceUtils.getString(R.string.huadaojuding));
            case FUNCTION_CODE_SLIDE_BOTTOM:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_text_header11", ResourceUtils.getString(R.string.huadaodiding));
            case FUNCTION_CODE_INSERT_IMAGE:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_text_header14", ResourceUtils.getString(R.string.charutupian));
            case FUNCTION_CODE_FONT_COLOR:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_text_header15", ResourceUtils.getString(R.string.wenzi_yanse));
            // There is no header16 key, which matches the missing constant; the key after header15
            // is header17.
            case FUNCTION_CODE_VOICE_SPEAK:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_text_header17", ResourceUtils.getString(R.string.yuyinshibie));
            case FUNCTION_CODE_FAST_TAB:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_text_header18", ResourceUtils.getString(R.string.duanshou_suojin));
            case FUNCTION_CODE_BOLD_FONT:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_text_header19", ResourceUtils.getString(R.string.jiacu));
            case FUNCTION_CODE_INSERT_TABLE:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_text_header20", ResourceUtils.getString(R.string.charubiaoge));
            case FUNCTION_CODE_FONT_SIZE:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_text_header21", ResourceUtils.getString(R.string.ziti_daxiao));
            case FUNCTION_CODE_TEXT_BG:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_text_header22", ResourceUtils.getString(R.string.zitibeijing));
            case FUNCTION_CODE_MIND_MAP:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_text_header23", ResourceUtils.getString(R.string.sikaotuxing));
            case FUNCTION_CODE_ALIGN_LEFT:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_text_header24", ResourceUtils.getString(R.string.zuoduiqi));
            case FUNCTION_CODE_ALIGN_CENTER:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_text_header25", ResourceUtils.getString(R.string.juzhongduiqi));
            case FUNCTION_CODE_ALIGN_RIGHT:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_text_header26", ResourceUtils.getString(R.string.youduiqi));
            case FUNCTION_CODE_UNDERLINE:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_text_header27", ResourceUtils.getString(R.string.xiahuaxian));
            case FUNCTION_CODE_UP_MOVE:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_text_header28", ResourceUtils.getString(R.string.duanluoshangyi));
            case FUNCTION_CODE_DOWN_MOVE:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_text_header29", ResourceUtils.getString(R.string.duanluoxiayi));
            case FUNCTION_CODE_INSERT_QRCODE:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_text_header30", ResourceUtils.getString(R.string.charuerweima));
            case FUNCTION_CODE_EDIT_BG_PIC:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_text_header31", ResourceUtils.getString(R.string.bianjibeijing));
            case FUNCTION_CODE_FIND_AND_REPLACE:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_text_header32", ResourceUtils.getString(R.string.search_and_replace));
            case FUNCTION_CODE_IMG_TO_TEXT:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_text_header33", ResourceUtils.getString(R.string.tupianshibie));
            case FUNCTION_CODE_SET_ALARM:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_text_header34", ResourceUtils.getString(R.string.set_alarm));
            case FUNCTION_CODE_TEXT_ITALIC:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_text_header36", ResourceUtils.getString(R.string.italic_font));
            case FUNCTION_CODE_TEXT_DELETE_LINE:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_text_header37", ResourceUtils.getString(R.string.delete_line_font));
            case FUNCTION_CODE_REFORMAT:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_text_header38", ResourceUtils.getString(R.string.re_format));
            case FUNCTION_CODE_MOVE_TO_DIR:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_text_header39", ResourceUtils.getString(R.string.move_to_dir));
            case FUNCTION_CODE_FAST_NO_TAB:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_text_header40", ResourceUtils.getString(R.string.quick_no_tab));
            case FUNCTION_CODE_PASTE:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_text_header41", ResourceUtils.getString(R.string.quick_paste));
            case FUNCTION_CODE_CHAR:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_text_header42", ResourceUtils.getString(R.string.a_shuyu_z));
            case FUNCTION_CODE_GAP_LINE:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_text_header43", ResourceUtils.getString(R.string.fenge_xian_tab_name));
            case FUNCTION_CODE_LAST_NOTE:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_text_header44", ResourceUtils.getString(R.string.last_note));
            case FUNCTION_CODE_NEXT_NOTE:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_text_header45", ResourceUtils.getString(R.string.next_note));
            case FUNCTION_CODE_SEARCH_ONLY:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_text_header46", ResourceUtils.getString(R.string.search_only));
            case FUNCTION_CODE_SELECT_P:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_text_header47", ResourceUtils.getString(R.string.select_paragraph));
            case FUNCTION_CODE_NAME_HELPER:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_text_header48", ResourceUtils.getString(R.string.name_helper));
            case FUNCTION_CODE_FORMAT_BRUSH:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_text_header49", ResourceUtils.getString(R.string.format_brush));
            // Unmatched codes reuse key header0 and the R.string.daiban fallback, so they display
            // whatever label the FUNCTION_CODE_TODO entry has.
            default:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_text_header0", ResourceUtils.getString(R.string.daiban));
        }
    }

    public void setName(String name) {
        this.name = name;
    }


    /**
     * Returns the value from the constructor or the last setOrder call. No sorting happens in this
     * class.
     */
    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
