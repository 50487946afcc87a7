/*
 * Pairs a note's long id with an int start and end position; the constructor sets all three, and
 * each can then be changed on its own through a setter.
 */
package me.zhouzhuo810.zznote.event;

public class DesktopSelectionEvent {

    /**
     * Positions are stored as given: nothing orders them or checks them against the length of the
     * note.
     */
    public DesktopSelectionEvent(long noteId, int start, int end) {
        this.noteId = noteId;
        this.start = start;
        this.end = end;
    }

    public int getEnd() {
        return end;
    }

    public long getNoteId() {
        return noteId;
    }

    public int getStart() {
        return start;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public void setNoteId(long noteId) {
        this.noteId = noteId;
    }

    public void setStart(int start) {
        this.start = start;
    }

    private long noteId;
    private int start;
    private int end;

}
