/*
 * Read-only code and message of a promo check; an absent code reads as 0, not valid.
 */
package me.zhouzhuo810.zznote.api.entity;

/**
 * Reply to a promo code check: code 1 means the code is valid.
 */
public class PromoValidResult {

    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
