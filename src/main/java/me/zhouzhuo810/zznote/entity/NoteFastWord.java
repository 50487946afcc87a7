/*
 * LitePal model for a saved quick-insert text: LitePal maps the private fields to table columns,
 * and the inherited save and query methods store and read the records. There is no setter for id,
 * so a new record gets its id only when it is saved.
 */
package me.zhouzhuo810.zznote.entity;

import org.litepal.crud.LitePalSupport;

/**
 * A quick-insert text of the editors, kept apart for rich-text (markdown false) and Markdown
 * (markdown true) notes. index is the cursor offset inside content after inserting it; sortIndex
 * orders the list.
 */
public class NoteFastWord extends LitePalSupport {

    /**
     * Filled in by LitePal on save; a new, unsaved object reads 0.
     */
    private long id;
    private String title;
    private String content;
    /**
     * Should lie between 0 and the length of content for the cursor to land inside the inserted
     * text; the setter accepts any int. For content "[]" and index 1, the cursor ends between the
     * brackets.
     */
    private int index;
    private boolean markdown;
    /**
     * No uniqueness is enforced, so reordering means rewriting the indices of the records
     * involved.
     */
    private int sortIndex;
    private long createTime;

    public NoteFastWord() {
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

    public int getIndex() {
        return index;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public String getTitle() {
        return title;
    }

    public boolean isMarkdown() {
        return markdown;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setMarkdown(boolean markdown) {
        this.markdown = markdown;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
