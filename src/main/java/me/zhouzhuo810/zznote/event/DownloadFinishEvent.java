/*
 * Immutable result message: the constructor fixes the success flag and the text, and receivers
 * read both to decide how to report the outcome.
 */
package me.zhouzhuo810.zznote.event;

/**
 * End of a cloud download, restore or clean-up run, with the message to show.
 */
public class DownloadFinishEvent {

    private boolean success;
    private String msg;

    public DownloadFinishEvent(boolean success, String msg) {
        this.success = success;
        this.msg = msg;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }
}
