/*
 * Carries a message with a request to open the cloud backup settings; the message is set once at
 * construction and only read afterwards.
 */
package me.zhouzhuo810.zznote.event;

/**
 * Cloud backup is not set up (or its settings failed); the receiver opens the backup settings and
 * shows the message.
 */
public class UploadSettingEvent {

    private String msg;

    public UploadSettingEvent(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
