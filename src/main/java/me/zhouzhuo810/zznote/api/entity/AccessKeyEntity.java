/*
 * Holds the server's reply to an open-id login; it has only getters, so callers read code, msg and
 * data but cannot change them.
 */
package me.zhouzhuo810.zznote.api.entity;

/**
 * Reply to a QQ or WeChat login by open id; code 1 means data holds the access key that later
 * account requests send.
 */
public class AccessKeyEntity {

    /**
     * Defaults to 0 when absent, which is not the success code 1.
     */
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
     * The account's access key.
     */
    public static class DataEntity {

        private String accessKey;

        public String getAccessKey() {
            return accessKey;
        }
    }
}
