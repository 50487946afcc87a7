/*
 * LitePal record of one span. A note's formatting is the set of these rows sharing its noteId,
 * each with a start and end offset plus the values its type needs. copyStyle builds an unsaved
 * duplicate bound to another note, so copying a note's formatting means copying and saving every
 * row.
 */
package me.zhouzhuo810.zznote.entity;

import org.litepal.crud.LitePalSupport;

/**
 * One styled span of a note's text, kept in LitePal under the note's id (noteId). spanType says
 * what the span is: 0 bold or other StyleSpan, 1 text colour, 2 size, 3 background, 4 alignment,
 * 5 underline, 6 title bold, 7 italic, 8 strikethrough, 9 colour bar, 10 and 13 pictures, 11
 * check boxes, 14 tables and 15 mind maps (relativeId then holds the table or map id).
 */
public class NoteTextStyle extends LitePalSupport {

    private long id;
    private long noteId;
    /**
     * Character offsets into the note text; nothing here shifts them when the text changes, so
     * they have to be rewritten along with the text.
     */
    private int spanStart;
    private int spanEnd;
    private int spanType;
    /**
     * Only the fields that match spanType are read; the others keep their defaults. For example, a
     * type 1 row uses textColor and leaves textSize at 0.
     */
    private int textColor;
    private int textSize;
    private int alignType;
    /**
     * Left null when never set.
     */
    private String imgPath;
    private long relativeId;
    /**
     * For check-box rows, whether the box is ticked.
     */
    private boolean checked;
    private long createTime;

    public NoteTextStyle() {
    }

    public int getAlignType() {
        return alignType;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getId() {
        return id;
    }

    public String getImgPath() {
        return imgPath;
    }

    public long getRelativeId() {
        return relativeId;
    }

    public int getSpanEnd() {
        return spanEnd;
    }

    public int getSpanStart() {
        return spanStart;
    }

    public int getSpanType() {
        return spanType;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getTextSize() {
        return textSize;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * An unsaved copy of this style for another note; saving it adds a new row.
     */
    public NoteTextStyle copyStyle(long noteId) {
        // A fresh object whose id is not copied, so it has no saved record yet.
        NoteTextStyle style = new NoteTextStyle();
        style.noteId = noteId;
        style.spanStart = spanStart;
        style.spanEnd = spanEnd;
        style.spanType = spanType;
        style.textColor = textColor;
        style.textSize = textSize;
        style.alignType = alignType;
        // Only the path string is shared, not the file, so both styles point at the same file on
        // disk.
        style.imgPath = imgPath;
        // Copied unchanged, so a table or mind-map span in the copy still names the original table
        // or map record.
        style.relativeId = relativeId;
        style.checked = checked;
        // Carried over rather than reset, so the copy keeps the original's time.
        style.createTime = createTime;
        return style;
    }

    public void setAlignType(int alignType) {
        this.alignType = alignType;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public void setNoteId(long noteId) {
        this.noteId = noteId;
    }

    public void setRelativeId(long relativeId) {
        this.relativeId = relativeId;
    }

    public void setSpanEnd(int spanEnd) {
        this.spanEnd = spanEnd;
    }

    public void setSpanStart(int spanStart) {
        this.spanStart = spanStart;
    }

    public void setSpanType(int spanType) {
        this.spanType = spanType;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }
}
