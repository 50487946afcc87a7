/*
 * Reply holding Aliyun drive tokens or Aliyun's error, reached through read-only getters. The
 * outer code tells whether the app server answered, and data tells whether Aliyun gave tokens.
 */
package me.zhouzhuo810.zznote.api.entity;

/**
 * Reply of the app server to an Aliyun drive token request (authorization code or refresh
 * token). code 1 means the server answered; data holds the tokens, or Aliyun's error code and
 * message when no access token was given.
 */
public class AliyunCloudAuthResult {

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
     * Aliyun token reply: the tokens on success, otherwise code (e.g. "InvalidCode") and message.
     */
    public static class DataEntity {

        /**
         * The getters keep the underscore names of the fields, such as getAccess_token and
         * getRefresh_token.
         */
        private String access_token;
        private String refresh_token;
        /**
         * This code is a String, unlike the outer int code, and the two carry different meanings.
         */
        private String code;
        private String message;

        public String getAccess_token() {
            return access_token;
        }

        public String getRefresh_token() {
            return refresh_token;
        }

        public String getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }
}
