/*
 * LitePal record of a saved theme. The settings live as one JSON string in content, which this
 * class never parses, so the format matters only where that string is written and read. sortIndex
 * orders the list.
 */
package me.zhouzhuo810.zznote.entity;

import org.litepal.crud.LitePalSupport;

/**
 * A saved theme: name and note as the user gave them; content holds the captured settings as
 * ThemeShareEntity JSON, which ThemeManageActivity applies back.
 */
public class NoteTheme extends LitePalSupport {

    private long id;
    private String name;
    private String note;
    private String content;
    /**
     * No checks for gaps or duplicates; reordering means rewriting the values involved.
     */
    private int sortIndex;
    private long createTime;
    /**
     * Both times are set only through setters; this class updates neither on its own.
     */
    private long updateTime;

    public NoteTheme() {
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

    public String getName() {
        return name;
    }

    public String getNote() {
        return note;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
}
