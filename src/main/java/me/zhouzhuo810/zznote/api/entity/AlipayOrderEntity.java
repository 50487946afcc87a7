/*
 * Carries the reply to an Alipay order request, read-only through getters; callers check code
 * before taking data.
 */
package me.zhouzhuo810.zznote.api.entity;

/**
 * Reply to an Alipay order request; code 1 means data holds the signed order string for payV2.
 */
public class AlipayOrderEntity {

    private int code;
    private String msg;
    /**
     * Null unless set, so read it only after code is 1.
     */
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
     * The signed order string.
     */
    public static class DataEntity {

        private String orderInfo;

        public String getOrderInfo() {
            return orderInfo;
        }
    }
}
