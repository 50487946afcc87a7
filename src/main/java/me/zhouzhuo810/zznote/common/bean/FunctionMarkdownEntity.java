/*
 * Describes one markdown editor tool entry in the same shape as FunctionEntity, but with its own
 * numbering. functionCode picks the icon in getDrawableId and the label in getName on every call.
 * Labels are looked up under the preference key sp_key_of_tool_markdown_text_header followed by
 * the code. The fallback is a hard-coded escaped string literal rather than a string resource.
 * Codes with no case, such as 30, get the FUNCTION_CODE_TITLE icon and label.
 */
package me.zhouzhuo810.zznote.common.bean;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;

public class FunctionMarkdownEntity {

    private String name;
    private int drawableId;
    /**
     * Position value stored as given, with no range or uniqueness check.
     */
    private int order;
    /**
     * Stored as passed to the constructor or setEnable; no logic in this class reads it.
     */
    private int enable;
    /**
     * Set independently of enable, and likewise never read by this class's own logic.
     */
    private int enableText;
    /**
     * Drives both switch getters. It is numbered independently of FunctionEntity, so the same int
     * can name a different function there.
     */
    private int functionCode;


    public static final int FUNCTION_CODE_TITLE = 0;
    public static final int FUNCTION_CODE_UL = 1;
    public static final int FUNCTION_CODE_LI = 2;
    public static final int FUNCTION_CODE_CHEHUI = 3;
    public static final int FUNCTION_CODE_FANCHEHUI = 4;
    public static final int FUNCTION_CODE_DONE = 6;
    public static final int FUNCTION_CODE_TODO = 5;
    public static final int FUNCTION_CODE_INSERT_LINK = 7;
    public static final int FUNCTION_CODE_INSERT_IMAGE = 8;
    public static final int FUNCTION_CODE_BOLD_FONT = 9;
    public static final int FUNCTION_CODE_ITALIC_FONT = 10;
    public static final int FUNCTION_CODE_YIN_YONG = 11;
    public static final int FUNCTION_CODE_LINE_CODE = 12;
    public static final int FUNCTION_CODE_P_CODE = 13;
    public static final int FUNCTION_CODE_DEL_LINE = 14;
    public static final int FUNCTION_CODE_GAP_LINE = 15;
    public static final int FUNCTION_CODE_INSERT_TABLE = 16;
    public static final int FUNCTION_CODE_CHOOSE_COLOR = 17;
    public static final int FUNCTION_CODE_DELETE_LINE = 18;
    public static final int FUNCTION_CODE_SAVE_NOW = 19;
    public static final int FUNCTION_CODE_SLIDE_TOP = 20;
    public static final int FUNCTION_CODE_SLIDE_BOTTOM = 21;
    public static final int FUNCTION_CODE_INPUT_TIME = 22;
    public static final int FUNCTION_CODE_INPUT_ADDRESS = 23;
    public static final int FUNCTION_CODE_COPY = 24;
    public static final int FUNCTION_CODE_FAST_TAB = 25;
    public static final int FUNCTION_CODE_UP_MOVE = 26;
    public static final int FUNCTION_CODE_DOWN_MOVE = 27;
    public static final int FUNCTION_CODE_EDIT_BG_PIC = 28;
    public static final int FUNCTION_CODE_FIND_AND_REPLACE = 29;
    /**
     * Value 30 is skipped, so a functionCode of 30 falls to the default branches and shows as
     * TITLE.
     */
    public static final int FUNCTION_CODE_INSERT_VIDEO = 31;
    public static final int FUNCTION_CODE_INSERT_AUDIO = 32;
    public static final int FUNCTION_CODE_FONT_COLOR = 33;
    public static final int FUNCTION_CODE_ALIGN_CENTER = 34;
    public static final int FUNCTION_CODE_LATEX = 35;
    public static final int FUNCTION_CODE_MOVE_TO_DIR = 36;
    public static final int FUNCTION_CODE_FAST_NO_TAB = 37;
    public static final int FUNCTION_CODE_TEXT_SIZE = 38;
    public static final int FUNCTION_CODE_PASTE = 39;
    /**
     * Highest code in use here. A new entry needs a fresh value, a case in both switches, and a
     * header key ending in that value.
     */
    public static final int FUNCTION_CODE_SELECT_P = 40;

    /**
     * Stores the four values the getters depend on. name and drawableId keep their Java defaults
     * of null and 0, and functionCode is accepted without any check.
     */
    public FunctionMarkdownEntity(int order, int enable, int enableText, int functionCode) {
        this.order = order;
        this.enable = enable;
        this.enableText = enableText;
        this.functionCode = functionCode;
    }

    /**
     * Recomputes the mipmap id from functionCode on each call. For example, 35 is
     * FUNCTION_CODE_LATEX and returns ic_editor_icon_gongshi. 30 has no case and returns
     * ic_editor_icon_tabbar_biaotibiaoti, the TITLE icon.
     */
    public int getDrawableId() {
        switch (functionCode) {
            case FUNCTION_CODE_TITLE:
                return R.mipmap.ic_editor_icon_tabbar_biaotibiaoti;
            case FUNCTION_CODE_UL:
                return R.mipmap.ic_editor_icon_liebiao;
            case FUNCTION_CODE_LI:
                return R.mipmap.ic_editor_icon_youxu;
            case FUNCTION_CODE_CHEHUI:
                return R.mipmap.ic_editor_icon_chehiu;
            case FUNCTION_CODE_FANCHEHUI:
                return R.mipmap.ic_editor_icon_fanchehiu;
            case FUNCTION_CODE_DONE:
                return R.mipmap.ic_editor_icon_daiban;
            case FUNCTION_CODE_TODO:
                return R.mipmap.ic_editor_icon_yiban;
            case FUNCTION_CODE_INSERT_LINK:
                return R.mipmap.ic_editor_icon_link;
            case FUNCTION_CODE_INSERT_IMAGE:
                return R.mipmap.ic_editor_icon_add_pic;
            case FUNCTION_CODE_BOLD_FONT:
                return R.mipmap.ic_editor_icon_jiacu;
            case FUNCTION_CODE_ITALIC_FONT:
                return R.mipmap.ic_editor_icon_xiequ;
            case FUNCTION_CODE_YIN_YONG:
                return R.mipmap.ic_editor_icon_book_markdown;
            case FUNCTION_CODE_LINE_CODE:
                return R.mipmap.ic_editor_icon_hangneidaima;
            case FUNCTION_CODE_P_CODE:
                return R.mipmap.ic_editor_icon_daima;
            case FUNCTION_CODE_DEL_LINE:
                return R.mipmap.ic_editor_icon_zhongxiahuaxian;
            case FUNCTION_CODE_GAP_LINE:
                return R.mipmap.ic_editor_icon_feng;
            case FUNCTION_CODE_INSERT_TABLE:
                return R.mipmap.ic_custom_tool_biaoge;
            case FUNCTION_CODE_CHOOSE_COLOR:
                return R.mipmap.ic_editor_icon_color;
            case FUNCTION_CODE_DELETE_LINE:
                return R.mipmap.ic_editor_icon_del;
            case FUNCTION_CODE_SAVE_NOW:
                return R.mipmap.ic_editor_icon_save;
            case FUNCTION_CODE_SLIDE_TOP:
                return R.mipmap.ic_editor_icon_ding;
            case FUNCTION_CODE_SLIDE_BOTTOM:
                return R.mipmap.ic_editor_icon_di;
            case FUNCTION_CODE_INPUT_TIME:
                return R.mipmap.ic_editor_icon_shijian;
            case FUNCTION_CODE_INPUT_ADDRESS:
                return R.mipmap.ic_editor_icon_address;
            case FUNCTION_CODE_COPY:
                return R.mipmap.ic_editor_icon_fuzhi;
            case FUNCTION_CODE_FAST_TAB:
                return R.mipmap.ic_editor_icon_shouxingkaitou;
            case FUNCTION_CODE_UP_MOVE:
                return R.mipmap.ic_editor_icon_plus_shangyi;
            case FUNCTION_CODE_DOWN_MOVE:
                return R.mipmap.ic_editor_icon_plus_xia_yi;
            case FUNCTION_CODE_EDIT_BG_PIC:
                return R.mipmap.ic_editor_icon_beijingtupian;
            case FUNCTION_CODE_FIND_AND_REPLACE:
                return R.mipmap.ic_editor_icon_tihuan2;
            // In this switch, 31 and 32 follow 29 directly, and no case handles 30.
            case FUNCTION_CODE_INSERT_VIDEO:
                return R.mipmap.ic_editor_icon_tabbar_video;
            case FUNCTION_CODE_INSERT_AUDIO:
                return R.mipmap.ic_editor_icon_tabbar_audio;
            case FUNCTION_CODE_FONT_COLOR:
                return R.mipmap.ic_editor_icon_tabbar_tupiantexita;
            case FUNCTION_CODE_ALIGN_CENTER:
                return R.mipmap.ic_editor_icon_zhong;
            case FUNCTION_CODE_LATEX:
                return R.mipmap.ic_editor_icon_gongshi;
            case FUNCTION_CODE_MOVE_TO_DIR:
                return R.mipmap.ic_editor_icon_yidongdaowenjian;
            case FUNCTION_CODE_FAST_NO_TAB:
                return R.mipmap.ic_editor_icon_shouxingtuitou;
            case FUNCTION_CODE_TEXT_SIZE:
                return R.mipmap.ic_editor_icon_zitiyangshi;
            case FUNCTION_CODE_PASTE:
                return R.mipmap.ic_editor_icon_tabbar_paste;
            case FUNCTION_CODE_SELECT_P:
                return R.mipmap.ic_editor_icon_tabbar_xuan;
            // Unmatched codes, including negatives and 30, get the TITLE icon rather than an
            // error.
            default:
                return R.mipmap.ic_editor_icon_tabbar_biaotibiaoti;
        }
    }

    public void setDrawableId(int drawableId) {
        this.drawableId = drawableId;
    }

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

    public int getFunctionCode() {
        return functionCode;
    }

    /**
     * Both getters derive from this value, so the icon and label change together. order and the
     * enable values are untouched.
     */
    public void setFunctionCode(int functionCode) {
        this.functionCode = functionCode;
    }

    /**
     * Passes PreferenceUtils.getStringOrDefault the literal key
     * sp_key_of_tool_markdown_text_header plus the code, and an escaped literal as the default.
     * This key prefix is separate from FunctionEntity's, so a label saved for markdown code 0 does
     * not touch FunctionEntity's code 0 label. The defaults are fixed literals that never go
     * through ResourceUtils, so they stay the same whatever resource locale is active.
     */
    public String getName() {
        switch (functionCode) {
            case FUNCTION_CODE_TITLE:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_markdown_text_header0", "\u6807\u9898");
            case FUNCTION_CODE_UL:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_markdown_text_header1", "\u6709\u5e8f\u5217\u8868");
            case FUNCTION_CODE_LI:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_markdown_text_header2", "\u65e0\u5e8f\u5217\u8868");
            case FUNCTION_CODE_CHEHUI:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_markdown_text_header3", "\u64a4\u56de");
            case FUNCTION_CODE_FANCHEHUI:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_markdown_text_header4", "\u53cd\u64a4\u56de");
            case FUNCTION_CODE_DONE:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_markdown_text_header6", "\u5df2\u529e");
            case FUNCTION_CODE_TODO:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_markdown_text_header5", "\u5f85\u529e");
            case FUNCTION_CODE_INSERT_LINK:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_markdown_text_header7", "\u63d2\u5165\u94fe\u63a5");
            case FUNCTION_CODE_INSERT_IMAGE:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_markdown_text_header8", "\u63d2\u5165\u56fe\u7247");
            case FUNCTION_CODE_BOLD_FONT:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_markdown_text_header9", "\u6587\u5b57\u52a0\u7c97");
            case FUNCTION_CODE_ITALIC_FONT:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_markdown_text_header10", "\u6587\u5b57\u503e\u659c");
            case FUNCTION_CODE_YIN_YONG:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_markdown_text_header11", "\u5f15\u7528");
            case FUNCTION_CODE_LINE_CODE:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_markdown_text_header12", "\u884c\u5185\u4ee3\u7801");
            case FUNCTION_CODE_P_CODE:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_markdown_text_header13", "\u4ee3\u7801\u5757");
            case FUNCTION_CODE_DEL_LINE:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_markdown_text_header14", "\u4e2d\u5212\u7ebf");
            case FUNCTION_CODE_GAP_LINE:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_markdown_text_header15", "\u5206\u5272\u7ebf");
            case FUNCTION_CODE_INSERT_TABLE:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_markdown_text_header16", "\u63d2\u5165\u8868\u683c");
            case FUNCTION_CODE_CHOOSE_COLOR:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_markdown_text_header17", "\u989c\u8272\u6807\u8bb0");
            case FUNCTION_CODE_DELETE_LINE:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_markdown_text_header18", "\u5220\u9664\u6bb5\u843d");
            case FUNCTION_CODE_SAVE_NOW:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_markdown_text_header19", "\u7acb\u5373\u4fdd\u5b58");
            case FUNCTION_CODE_SLIDE_TOP:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_markdown_text_header20", "\u6ed1\u5230\u9876\u90e8");
            case FUNCTION_CODE_SLIDE_BOTTOM:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_markdown_text_header21", "\u6ed1\u5230\u5e95\u90e8");
            case FUNCTION_CODE_INPUT_TIME:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_markdown_text_header22", "\u5feb\u6377\u8f93\u5165\u65f6\u95f4");
            case FUNCTION_CODE_INPUT_ADDRESS:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_markdown_text_header23", "\u5feb\u6377\u8f93\u5165\u5730\u70b9");
            case FUNCTION_CODE_COPY:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_markdown_text_header24", "\u4e00\u952e\u590d\u5236");
            case FUNCTION_CODE_FAST_TAB:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_markdown_text_header25", "\u6bb5\u9996\u7f29\u8fdb");
            case FUNCTION_CODE_UP_MOVE:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_markdown_text_header26", "\u6bb5\u843d\u4e0a\u79fb");
            case FUNCTION_CODE_DOWN_MOVE:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_markdown_text_header27", "\u6bb5\u843d\u4e0b\u79fb");
            case FUNCTION_CODE_EDIT_BG_PIC:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_markdown_text_header28", "\u80cc\u666f\u56fe\u7247");
            case FUNCTION_CODE_FIND_AND_REPLACE:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_markdown_text_header29", "\u67e5\u627e\u66ff\u6362");
            // Key header30 is never used, matching the missing code 30.
            case FUNCTION_CODE_INSERT_VIDEO:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_markdown_text_header31", "\u63d2\u5165\u89c6\u9891");
            case FUNCTION_CODE_INSERT_AUDIO:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_markdown_text_header32", "\u63d2\u5165\u97f3\u9891");
            case FUNCTION_CODE_FONT_COLOR:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_markdown_text_header33", "\u6587\u5b57\u989c\u8272");
            case FUNCTION_CODE_ALIGN_CENTER:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_markdown_text_header34", "\u6587\u5b57\u5c45\u4e2d");
            case FUNCTION_CODE_LATEX:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_markdown_text_header35", "\u6570\u5b66\u516c\u5f0f");
            case FUNCTION_CODE_MOVE_TO_DIR:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_markdown_text_header36", "\u79fb\u52a8\u5230\u4fbf\u7b7e\u5939");
            case FUNCTION_CODE_FAST_NO_TAB:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_markdown_text_header37", "\u6bb5\u9996\u7f29\u9000");
            case FUNCTION_CODE_TEXT_SIZE:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_markdown_text_header38", "\u5b57\u4f53\u5927\u5c0f");
            case FUNCTION_CODE_PASTE:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_markdown_text_header39", "\u4e00\u952e\u7c98\u8d34");
            case FUNCTION_CODE_SELECT_P:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_markdown_text_header40", "\u9009\u4e2d\u6bb5\u843d");
            // Unmatched codes share key header0 and the same literal as TITLE, so they display the
            // TITLE label, including any custom one saved for it.
            default:
                return PreferenceUtils.getStringOrDefault("sp_key_of_tool_markdown_text_header0", "\u6807\u9898");
        }
    }

    public void setName(String name) {
        this.name = name;
    }


    /**
     * Only returns what was last set; this class does no sorting by order.
     */
    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
