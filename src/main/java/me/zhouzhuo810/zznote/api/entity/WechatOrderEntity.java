/*
 * Read-only reply to a WeChat Pay order; each DataEntity field is a String read through a getter,
 * with no checks here.
 */
package me.zhouzhuo810.zznote.api.entity;

/**
 * Reply to a WeChat Pay order request; code 1 means data holds the fields the pay request needs.
 */
public class WechatOrderEntity {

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
     * The signed pay request: app id, merchant id, prepay id, nonce, time stamp, package, sign and
     * the extra data handed back in the pay callback.
     */
    public static class DataEntity {

        /**
         * Every field is null when the reply omits it.
         */
        private String appid;
        private String partnerid;
        private String prepayid;
        private String noncestr;
        /**
         * Kept as a String, not a number.
         */
        private String timestamp;
        /**
         * package is a reserved word in Java, so it cannot be the field name.
         */
        private String packageValue;
        /**
         * The sign comes in the server reply; nothing here checks it.
         */
        private String sign;
        private String extData;

        public String getAppid() {
            return appid;
        }

        public String getPartnerid() {
            return partnerid;
        }

        public String getPrepayid() {
            return prepayid;
        }

        public String getNoncestr() {
            return noncestr;
        }

        public String getTimestamp() {
            return timestamp;
        }

        public String getPackageValue() {
            return packageValue;
        }

        public String getSign() {
            return sign;
        }

        public String getExtData() {
            return extData;
        }
    }
}
