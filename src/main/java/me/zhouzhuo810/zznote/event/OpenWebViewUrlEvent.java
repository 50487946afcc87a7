/*
 * Immutable message holding one URL string, passed on unchanged; the event neither checks nor
 * parses it.
 */
package me.zhouzhuo810.zznote.event;

/**
 * A link the user chose to open; the open editor subscribes and opens it.
 */
public class OpenWebViewUrlEvent {

    private String url;

    public OpenWebViewUrlEvent(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
