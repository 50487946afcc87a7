/*
 * Read-only reply carrying the banner text; callers check code before reading data.
 */
package me.zhouzhuo810.zznote.api.entity;

/**
 * Reply with the notice shown in the scrolling banner; code 1 means success.
 */
public class BannerNoticeEntity {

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
     * The banner text.
     */
    public static class DataEntity {

        /**
         * Null when the reply gives no content.
         */
        private String content;

        public String getContent() {
            return content;
        }
    }
}
