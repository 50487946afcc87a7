/*
 * Holds a content string and an int end index, which can be set through either constructor or
 * through the setters.
 */
package me.zhouzhuo810.zznote.event;

/**
 * 二维码事件
 */
public class QrCodeEvent {

    /**
     * This constructor leaves content null and endIndex 0 until the setters are called.
     */
    public QrCodeEvent() {
    }

    public String getContent() {
        return content;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    private String content;
    private int endIndex;

    public QrCodeEvent(String content, int endIndex) {
        this.content = content;
        this.endIndex = endIndex;
    }
}
