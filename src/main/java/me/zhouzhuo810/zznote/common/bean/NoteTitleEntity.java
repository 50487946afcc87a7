/*
 * Immutable value: the constructor sets all three fields once and they are only read afterwards;
 * it does not check that start is at most end or that the offsets fit the note.
 */
package me.zhouzhuo810.zznote.common.bean;

/**
 * A title span of the editor: its text and its start and end offsets in the note.
 */
public class NoteTitleEntity {

    private String title;
    private int start;
    private int end;

    public NoteTitleEntity(String title, int start, int end) {
        this.title = title;
        this.start = start;
        this.end = end;
    }

    public String getTitle() {
        return title;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
