/*
 * Read-only reply of the start-up sign-in, with a code, a message and a close flag in data.
 */
package me.zhouzhuo810.zznote.api.entity;

/**
 * Reply to the start-up sign-in; code 0 carries a message, and data.close asks the app to close.
 */
public class SignResultEntity {

    private int code;
    private String msg;
    private DataEntity data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public DataEntity getData() {
        return data;
    }

    /**
     * Whether the app should close.
     */
    public static class DataEntity {

        /**
         * False when absent, so a reply without it never asks to close.
         */
        private boolean close;

        public boolean isClose() {
            return close;
        }
    }
}
