/*
 * LitePal record for one mind-map node. Nodes form a tree only through ids, tableId to the map and
 * pid to the parent node, so after querying the nodes of one tableId the caller rebuilds the tree
 * from pid and position. The style values are kept per node rather than per map.
 */
package me.zhouzhuo810.zznote.entity;

import org.litepal.crud.LitePalSupport;

/**
 * One node of a mind map (tableId). pid is the id of the parent node, 0 for the root; position is
 * the node's index among its siblings.
 */
public class NoteMapNodeTable extends LitePalSupport {

    /**
     * Assigned by LitePal on save; child nodes store this value as their pid.
     */
    private long id;
    private long tableId;
    private long pid;
    /**
     * The node keeps the note id as well as tableId, so it carries both links on its own.
     */
    private long noteId;
    private String content;
    private int textSize;
    /**
     * The colour ints are set one by one with no default applied here, so an unset colour stays 0,
     * which as an ARGB value is fully transparent.
     */
    private int textColor;
    private int bgColor;
    private int borderColor;
    private int lineColor;
    /**
     * A long ordinal; gaps and ties among siblings are not prevented here.
     */
    private long position;
    private long createTime;
    /**
     * Set only through the setter; this class never updates either time on its own.
     */
    private long updateTime;

    public NoteMapNodeTable() {
    }

    public int getBgColor() {
        return bgColor;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public String getContent() {
        return content;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getId() {
        return id;
    }

    public int getLineColor() {
        return lineColor;
    }

    public long getNoteId() {
        return noteId;
    }

    public long getPid() {
        return pid;
    }

    public long getPosition() {
        return position;
    }

    public long getTableId() {
        return tableId;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getTextSize() {
        return textSize;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
    }

    public void setNoteId(long noteId) {
        this.noteId = noteId;
    }

    public void setPid(long pid) {
        this.pid = pid;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public void setTableId(long tableId) {
        this.tableId = tableId;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
}
