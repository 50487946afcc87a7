/*
 * Immutable event that holds only a note id, fixed by the constructor, so each event names one
 * note.
 */
package me.zhouzhuo810.zznote.event;

/**
 * Asks the editor of the given note to undo its last edit (sent from the desktop page).
 */
public class DesktopUndoEvent {

    private long noteId;

    public DesktopUndoEvent(long noteId) {
        this.noteId = noteId;
    }

    public long getNoteId() {
        return noteId;
    }
}
