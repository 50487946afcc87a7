/* Stand-in for Baidu OCR SDK (service not available here): the access token of a successful init; never made here. */
package com.baidu.ocr.sdk.model;

public class AccessToken {
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }
}
