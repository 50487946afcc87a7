/*
 * LitePal record of one table cell holding both its text and its whole look. Font flags, colours,
 * size, border, gravity and padding are stored on each cell, so a table's styling is the sum of
 * its cells rather than a shared setting. Links upward by rowId, tableId and noteId let a caller
 * fetch or delete cells per row, per table or per note.
 */
package me.zhouzhuo810.zznote.entity;

import org.litepal.crud.LitePalSupport;

/**
 * One cell of a table row (rowId, tableId); colIndex orders the cells of a row. Sizes are pixels,
 * colours ARGB ints.
 */
public class NoteTableCol extends LitePalSupport {

    private long id;
    private long rowId;
    private long tableId;
    private long noteId;
    private int colIndex;
    /**
     * Kept per cell, so cells of one column can hold different widths unless the caller keeps them
     * equal.
     */
    private int colWidth;
    private String text;
    /**
     * The field keeps the "is" prefix while the setters drop it (setBold, setItalic), and the
     * getters are isBold and isItalic.
     */
    private boolean isBold;
    private boolean isItalic;
    private int textColor;
    private int textSize;
    private int bgColor;
    private int borderWidth;
    private int borderColor;
    /**
     * A bare int; this class gives it no meaning and no range check.
     */
    private int gravity;
    /**
     * A single int, so a cell cannot store a different padding for each side.
     */
    private int padding;
    /**
     * Both times are set only through setters; this class updates neither on its own.
     */
    private long createTime;
    private long updateTime;

    public NoteTableCol() {
    }

    public int getBgColor() {
        return bgColor;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public int getColIndex() {
        return colIndex;
    }

    public int getColWidth() {
        return colWidth;
    }

    public long getCreateTime() {
        return createTime;
    }

    public int getGravity() {
        return gravity;
    }

    public long getId() {
        return id;
    }

    public long getNoteId() {
        return noteId;
    }

    public int getPadding() {
        return padding;
    }

    public long getRowId() {
        return rowId;
    }

    public long getTableId() {
        return tableId;
    }

    public String getText() {
        return text;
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

    public boolean isBold() {
        return isBold;
    }

    public boolean isItalic() {
        return isItalic;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public void setBold(boolean bold) {
        this.isBold = bold;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
    }

    public void setColIndex(int colIndex) {
        this.colIndex = colIndex;
    }

    public void setColWidth(int colWidth) {
        this.colWidth = colWidth;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setItalic(boolean italic) {
        this.isItalic = italic;
    }

    public void setNoteId(long noteId) {
        this.noteId = noteId;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public void setTableId(long tableId) {
        this.tableId = tableId;
    }

    public void setText(String text) {
        this.text = text;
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
