/*
 * LitePal record of one search-view shortcut, stored and listed through the inherited LitePal
 * methods; it holds only its own text fields and order, with no link to any note.
 */
package me.zhouzhuo810.zznote.entity;

import org.litepal.crud.LitePalSupport;

/**
 * A quick word of the search view: title is shown, content is inserted; sortIndex orders them.
 */
public class NoteSearchWord extends LitePalSupport {

    /**
     * No setter: LitePal fills it on save.
     */
    private long id;
    private String title;
    private String content;
    /**
     * No uniqueness or range is enforced, so reordering means rewriting the indices of the records
     * involved.
     */
    private int sortIndex;
    private long createTime;

    public NoteSearchWord() {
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

    public int getSortIndex() {
        return sortIndex;
    }

    public String getTitle() {
        return title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
