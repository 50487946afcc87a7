/*
 * Records one edit operation on note text: an action code, an index, the text content and a list
 * of NoteTextStyle entries. The action codes come in add/cancel pairs for normal text, to-do items
 * and the two kinds of list. The record only stores what it is given. Static getters expose the
 * same codes as methods.
 */
package me.zhouzhuo810.zznote.common.bean;

import java.util.List;

import me.zhouzhuo810.zznote.entity.NoteTextStyle;

public class OptRecord {

    /**
     * The codes run from 0 to 6. Each add code is followed by its cancel code, for example 3 for
     * adding an unordered list and 4 for cancelling it.
     */
    public static final int ACTION_NORMAL = 0;  //普通
    public static final int ACTION_ADD_TODO = 1;  //添加待办
    public static final int ACTION_CANCEL_TODO = 2; //取消待办
    public static final int ACTION_ADD_UL = 3;  //添加无序列表
    public static final int ACTION_CANCEL_UL = 4; //取消无序列表
    public static final int ACTION_ADD_LI = 5;  //添加有序列表
    public static final int ACTION_CANCEL_LI = 6; //取消有序列表

    private int action;
    private int index;
    private String content;
    /**
     * Stored as the reference the caller passed in, so later changes to that list also show in
     * this record.
     */
    private List<NoteTextStyle> styles;

    public OptRecord(int action, int index, String content, List<NoteTextStyle> styles) {
        this.action = action;
        this.index = index;
        this.content = content;
        this.styles = styles;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<NoteTextStyle> getStyles() {
        return styles;
    }

    public void setStyles(List<NoteTextStyle> styles) {
        this.styles = styles;
    }

    /**
     * These static getters each return the matching constant above and add no behaviour.
     */
    public static int getActionNormal() {
        return ACTION_NORMAL;
    }

    public static int getActionAddTodo() {
        return ACTION_ADD_TODO;
    }

    public static int getActionCancelTodo() {
        return ACTION_CANCEL_TODO;
    }

    public static int getActionAddUl() {
        return ACTION_ADD_UL;
    }

    public static int getActionCancelUl() {
        return ACTION_CANCEL_UL;
    }

    public static int getActionAddLi() {
        return ACTION_ADD_LI;
    }

    public static int getActionCancelLi() {
        return ACTION_CANCEL_LI;
    }

    @Override
    public String toString() {
        // Only content appears in the output. action, index and styles are left out.
        return "OptRecord{" +
                "content='" + content + '\'' +
                '}';
    }
}
