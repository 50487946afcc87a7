/*
 * Read-only reply whose data holds the donation total.
 */
package me.zhouzhuo810.zznote.api.entity;

/**
 * Reply with the total of donations; code 1 means success.
 */
public class TotalEntity {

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
     * The total amount, null when the server gives none.
     */
    public static class DataEntity {

        /**
         * Float, not float, so an absent total stays null instead of 0; unboxing null into a float
         * throws NullPointerException.
         */
        private Float total;

        public Float getTotal() {
            return total;
        }
    }
}
