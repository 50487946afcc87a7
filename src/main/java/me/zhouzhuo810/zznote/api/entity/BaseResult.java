/*
 * Read-only code and message pair; code defaults to 0 when absent, so it reads as failure.
 */
package me.zhouzhuo810.zznote.api.entity;

/**
 * Plain reply of the app server: code 1 means success, msg is the text to show.
 */
public class BaseResult {

    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
