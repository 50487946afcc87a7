/*
 * Immutable event that holds only a note id, fixed by the constructor, so each event names one
 * note.
 */
package me.zhouzhuo810.zznote.event;

/**
 * Asks the editor of the given note to save it (sent from the desktop page).
 */
public class DesktopSaveEvent {

    private long noteId;

    public DesktopSaveEvent(long noteId) {
        this.noteId = noteId;
    }

    public long getNoteId() {
        return noteId;
    }
}
