/*
 * Pairs a note's long id with a content string; the constructor sets both, and either can later be
 * replaced through its setter.
 */
package me.zhouzhuo810.zznote.event;

public class DesktopUpdateEvent {


    /**
     * content is stored exactly as it is passed, including null.
     */
    public DesktopUpdateEvent(long noteId, String content) {
        this.noteId = noteId;
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public long getNoteId() {
        return noteId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setNoteId(long noteId) {
        this.noteId = noteId;
    }

    private long noteId;
    private String content;

}
