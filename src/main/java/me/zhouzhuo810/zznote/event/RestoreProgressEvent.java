/*
 * Carries one restore stage from RestoreFileType with a task index, a total count and, when the
 * four-argument constructor is used, a progress value; every field is public and can be changed
 * after construction.
 */
package me.zhouzhuo810.zznote.event;

public class RestoreProgressEvent {

    /**
     * progress is left at 0.0, the default for an unset double field.
     */
    public RestoreProgressEvent(RestoreFileType type, int taskIndex,
                                int totalCount) {
        super();
        this.type = type;
        this.index = taskIndex;
        this.count = totalCount;
    }

    public RestoreProgressEvent(RestoreFileType type, int taskIndex,
                                int totalCount, double progress) {
        super();
        this.type = type;
        this.index = taskIndex;
        this.count = totalCount;
        this.progress = progress;
    }

    public RestoreFileType type;
    public int index;
    public int count;
    /**
     * Nothing here checks the range of progress, index or count.
     */
    public double progress;

    public enum RestoreFileType {
        prepare, downloadText, saveText, downloadMedia, complete
    }

}
