/*
 * Read-only pair of an int code and a message; an absent code reads as 0.
 */
package me.zhouzhuo810.zznote.api.entity;

/**
 * Reply of the app server that only carries a result code and a message to show.
 */
public class SimpleResult {

    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
