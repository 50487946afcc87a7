/*
 * LitePal record for a table row, linked by tableId to its NoteTable and by noteId to the note;
 * its own id is what the cells of the row store as rowId. Row height lives here, while widths live
 * on the cells.
 */
package me.zhouzhuo810.zznote.entity;

import org.litepal.crud.LitePalSupport;

/**
 * One row of a NoteTable (tableId); rowIndex orders the rows of a table.
 */
public class NoteTableRow extends LitePalSupport {

    /**
     * Assigned by LitePal on save and read back by the cells as rowId.
     */
    private long id;
    private long tableId;
    private long noteId;
    /**
     * Not unique by itself: rows of different tables can share an index, so queries have to filter
     * by tableId as well.
     */
    private int rowIndex;
    /**
     * One height for the whole row; the cell records have no height field of their own.
     */
    private int rowHeight;
    private long createTime;
    private long updateTime;

    public NoteTableRow() {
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

    public int getRowHeight() {
        return rowHeight;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public long getTableId() {
        return tableId;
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

    public void setRowHeight(int rowHeight) {
        this.rowHeight = rowHeight;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public void setTableId(long tableId) {
        this.tableId = tableId;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
}
