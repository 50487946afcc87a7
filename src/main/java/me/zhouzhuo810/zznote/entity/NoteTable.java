/*
 * LitePal header record of a table in a note, holding only the note id, the handWH switch and two
 * times. Rows and cells refer back to it by plain ids rather than LitePal associations, so the
 * caller has to query and delete them separately.
 */
package me.zhouzhuo810.zznote.entity;

import org.litepal.crud.LitePalSupport;

/**
 * A table inserted into a note; its rows are NoteTableRow records (tableId) and its cells
 * NoteTableCol records (rowId). handWH is the "set width and height by hand" switch.
 */
public class NoteTable extends LitePalSupport {

    /**
     * Assigned by LitePal on save; rows and cells store this value as their tableId.
     */
    private long id;
    private long noteId;
    /**
     * False for a new object until setHandWH is called.
     */
    private boolean handWH;
    private long createTime;
    private long updateTime;

    public NoteTable() {
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getId() {
        return id;
    }

    public long getNoteId() {
        return noteId;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public boolean isHandWH() {
        return handWH;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setHandWH(boolean handWH) {
        this.handWH = handWH;
    }

    public void setNoteId(long noteId) {
        this.noteId = noteId;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
}
