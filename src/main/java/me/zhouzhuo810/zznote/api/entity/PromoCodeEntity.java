/*
 * Read-only reply for both making and querying a promo code, so only some data fields are filled
 * at a time.
 */
package me.zhouzhuo810.zznote.api.entity;

/**
 * Reply to a promo code request or query; code 1 means data holds the code.
 */
public class PromoCodeEntity {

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
     * The promo code: code is the one just made, promoCode the one already owned, with the uses
     * it has left.
     */
    public static class DataEntity {

        private String code;
        /**
         * Check both code and promoCode, since either may be null.
         */
        private String promoCode;
        /**
         * 0 when absent, which is the same value as no uses left.
         */
        private int leftTimes;

        public String getCode() {
            return code;
        }

        public String getPromoCode() {
            return promoCode;
        }

        public int getLeftTimes() {
            return leftTimes;
        }
    }
}
