/*
 * LitePal header record of a mind map, holding only its id, its note and two times. The nodes link
 * to it by a plain id, not a LitePal association, so deleting a map leaves its nodes in place
 * unless they are deleted by tableId as well.
 */
package me.zhouzhuo810.zznote.entity;

import org.litepal.crud.LitePalSupport;

/**
 * A mind map inserted into a note; its nodes are NoteMapNodeTable records (tableId).
 */
public class NoteMapTable extends LitePalSupport {

    /**
     * No setter: LitePal fills it on save, and that value is what the nodes store as tableId.
     */
    private long id;
    private long noteId;
    private long createTime;
    private long updateTime;

    public NoteMapTable() {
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

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setNoteId(long noteId) {
        this.noteId = noteId;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
}
