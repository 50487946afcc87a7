/*
 * Immutable event that holds only a note id, fixed by the constructor, so one event targets one
 * note.
 */
package me.zhouzhuo810.zznote.event;

/**
 * Asks the editor of the given note to re-apply its formatting (sent from the desktop page).
 */
public class DesktopFormatEvent {

    private long noteId;

    public DesktopFormatEvent(long noteId) {
        this.noteId = noteId;
    }

    public long getNoteId() {
        return noteId;
    }
}
