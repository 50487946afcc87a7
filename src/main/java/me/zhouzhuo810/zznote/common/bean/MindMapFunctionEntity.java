/*
 * Entry in the mind-map node action menu. It pairs a function code from the constants below with
 * an order for display, and it turns the code into a localized label through string resources.
 * Callers create entries with (order, functionCode) and read getName for the text to show. The
 * label is derived again from functionCode on each call, so changing the code with setFunctionCode
 * changes the label too.
 */
package me.zhouzhuo810.zznote.common.bean;

import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.R;

/**
 * 思维导图功能菜单model
 */
public class MindMapFunctionEntity {

    /**
     * The codes run without gaps from 0 to 18. A new action needs a new constant here and a
     * matching case in getName; without the case, the action would show the edit-content label.
     */
    public static final int MIND_MAP_FUNCTION_CODE_EDIT_CONTENT = 0; //编辑内容
    public static final int MIND_MAP_FUNCTION_CODE_TEXT_COLOR = 1; //修改文字颜色
    public static final int MIND_MAP_FUNCTION_CODE_BG_COLOR = 2; //修改背景颜色
    public static final int MIND_MAP_FUNCTION_CODE_INSERT_CHILD_NODE = 3; //插入子节点
    public static final int MIND_MAP_FUNCTION_CODE_INSERT_TOP_NODE = 4; //上方插入节点
    public static final int MIND_MAP_FUNCTION_CODE_INSERT_BOTTOM_NODE = 5; //下方插入节点
    public static final int MIND_MAP_FUNCTION_CODE_DELETE_NODE = 6; //删除节点
    public static final int MIND_MAP_FUNCTION_CODE_LINE_COLOR = 7; //连接线颜色
    public static final int MIND_MAP_FUNCTION_CODE_TEXT_SIZE_BIG = 8; //字体放大
    public static final int MIND_MAP_FUNCTION_CODE_TEXT_SIZE_SMALL = 9; //字体缩小
    public static final int MIND_MAP_FUNCTION_CODE_BORDER_COLOR = 10; //边框颜色
    public static final int MIND_MAP_FUNCTION_CODE_COPY_FORMAT = 11; //复制格式
    public static final int MIND_MAP_FUNCTION_CODE_PASTE_FORMAT = 12; //粘贴格式
    public static final int MIND_MAP_FUNCTION_CODE_PASTE_FORMAT_ALL = 13; //粘贴格式到当前节点及所有父节点以及子节点
    public static final int MIND_MAP_FUNCTION_CODE_UP_MOVE = 14; //上移
    public static final int MIND_MAP_FUNCTION_CODE_DOWN_MOVE = 15; //下移
    public static final int MIND_MAP_FUNCTION_CODE_SAVE_TO_ALBUM = 16; //保存分支图片
    public static final int MIND_MAP_FUNCTION_CODE_MOVE_NODE_TO = 17; //移动分支到
    public static final int MIND_MAP_FUNCTION_CODE_COPY_OUTLINE = 18; //复制大纲到剪切板

    /**
     * Only written by setName. getName never reads it and always builds the label from
     * functionCode.
     */
    private String name; //菜单文字
    private int functionCode; //菜单功能编码
    /**
     * A position in the menu, kept apart from functionCode so the display order can differ from
     * the code values.
     */
    private int order; //菜单显示次序

    public MindMapFunctionEntity(int order, int functionCode) {
        this.order = order;
        this.functionCode = functionCode;
    }

    public int getFunctionCode() {
        return functionCode;
    }

    public void setFunctionCode(int functionCode) {
        this.functionCode = functionCode;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * Maps each known code to its string resource. For example, code 13 returns the label for
     * pasting the format to the current node and all parent and child nodes. Any code outside 0 to
     * 18, such as 19 or -1, leaves the switch and falls through to the edit-content label, so
     * getName never returns null because of the code.
     */
    public String getName() {
        switch (functionCode) {
            case MIND_MAP_FUNCTION_CODE_EDIT_CONTENT: //编辑内容
                return ResourceUtils.getString(R.string.edit_content);
            case MIND_MAP_FUNCTION_CODE_TEXT_COLOR: //修改文字颜色
                return ResourceUtils.getString(R.string.text_color);
            case MIND_MAP_FUNCTION_CODE_BG_COLOR: //修改背景颜色
                return ResourceUtils.getString(R.string.branch_background_color);
            case MIND_MAP_FUNCTION_CODE_INSERT_CHILD_NODE: //插入子节点
                return ResourceUtils.getString(R.string.insert_child);
            case MIND_MAP_FUNCTION_CODE_INSERT_TOP_NODE: //上方插入节点
                return ResourceUtils.getString(R.string.insert_top);
            case MIND_MAP_FUNCTION_CODE_INSERT_BOTTOM_NODE: //下方插入节点
                return ResourceUtils.getString(R.string.insert_bottom);
            case MIND_MAP_FUNCTION_CODE_DELETE_NODE: //删除节点
                return ResourceUtils.getString(R.string.delete_node);
            case MIND_MAP_FUNCTION_CODE_LINE_COLOR: //连接线颜色
                return ResourceUtils.getString(R.string.connecting_line_color);
            case MIND_MAP_FUNCTION_CODE_TEXT_SIZE_BIG: //字体放大
                return ResourceUtils.getString(R.string.font_enlarge);
            case MIND_MAP_FUNCTION_CODE_TEXT_SIZE_SMALL: //字体缩小
                return ResourceUtils.getString(R.string.font_reduce);
            case MIND_MAP_FUNCTION_CODE_BORDER_COLOR: //边框颜色
                return ResourceUtils.getString(R.string.border_color);
            case MIND_MAP_FUNCTION_CODE_COPY_FORMAT: //复制格式
                return ResourceUtils.getString(R.string.copy_format);
            case MIND_MAP_FUNCTION_CODE_PASTE_FORMAT: //粘贴格式
                return ResourceUtils.getString(R.string.paste_format);
            case MIND_MAP_FUNCTION_CODE_PASTE_FORMAT_ALL: //粘贴格式到当前节点及所有父节点以及子节点
                return ResourceUtils.getString(R.string.paste_format_to_current_node_and_all_parent_nodes_and_child_nodes);
            case MIND_MAP_FUNCTION_CODE_UP_MOVE: //上移
                return ResourceUtils.getString(R.string.move_up);
            case MIND_MAP_FUNCTION_CODE_DOWN_MOVE: //下移
                return ResourceUtils.getString(R.string.move_down);
            case MIND_MAP_FUNCTION_CODE_SAVE_TO_ALBUM: //保存分支图片
                return ResourceUtils.getString(R.string.save_branch_img);
            case MIND_MAP_FUNCTION_CODE_MOVE_NODE_TO: //移动分支到
                return ResourceUtils.getString(R.string.move_node_to);
            case MIND_MAP_FUNCTION_CODE_COPY_OUTLINE: //复制大纲到剪切板
                return ResourceUtils.getString(R.string.copy_outline_to_clipboard);
        }
        // This fallback is also the label for code 0, so an unknown code cannot be told apart from
        // edit-content by its label.
        return ResourceUtils.getString(R.string.edit_content);
    }

    public void setName(String name) {
        this.name = name;
    }
}
